/*
 * Held funds from userPositionList; items may be null.
 */
package cn.valvatro.cdam.data.model

data class UserPositionListModel(val items: List<UserPositionListItemModel>?)
