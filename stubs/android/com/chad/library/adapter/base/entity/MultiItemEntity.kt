// Stands in for BaseRecyclerViewAdapterHelper 2.x's MultiItemEntity (no registry serves it): an item that names its view type.
// Kotlin, so that callers can override itemType as a property.
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    val itemType: Int
}
