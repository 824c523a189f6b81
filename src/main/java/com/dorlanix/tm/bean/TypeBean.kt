/*
 * Plain value holder for a type whose parentId and parent values are untyped.
 */
package com.dorlanix.tm.bean

data class TypeBean(
    val id: Int,
    val name: String,
    val parentId: Any,
    val parent: Any
)
