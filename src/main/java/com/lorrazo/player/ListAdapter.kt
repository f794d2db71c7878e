/*
 * Binds any list to a RecyclerView through three lambdas. create builds one view per holder, bind
 * fills a recycled view with the item at a position, and onClick receives the item and position
 * captured at bind time.
 */
package com.lorrazo.player

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Adapter genérico: create(parent) cria a view, bind(view, item, posição) a preenche. */
class ListAdapter<T>(
    private var items: List<T>,
    private val create: (ViewGroup) -> View,
    private val bind: (View, T, Int) -> Unit,
    private val onClick: (T, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun update(list: List<T>) {
        items = list
        // There is no diffing, so every visible row is rebound after an update.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(create(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        bind(holder.itemView, item, position)
        // The listener is replaced on every bind, so a recycled view always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item, position) }
    }
}
