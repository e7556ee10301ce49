/*
 * The user's orders from getUserOrders; items may be null.
 */
package cn.valvatro.cdam.data.model

data class UserOrdersModel(val items: List<UserOrdersItemModel>?)
