// Stand-in for the unserved RxImagePicker library's picker configuration.
package com.qingmei2.rximagepicker.ui

interface ICustomPickerConfiguration {
    /** How many pictures one gallery pick may return. */
    val maxSelectable: Int
}
