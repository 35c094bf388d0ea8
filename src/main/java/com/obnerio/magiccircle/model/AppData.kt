package com.obnerio.magiccircle.model

/**
 * One row of tbl_app: index is the text primary key, packageName its stored value.
 */
class AppData(val index: String, var packageName: String)
