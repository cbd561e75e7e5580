// Stand-in for truizlop's SectionedRecyclerViewAdapter: lays out each section as its header, its items
// and, where hasFooterInSection says so, its footer, on the served RecyclerView.Adapter.
package com.truizlop.sectionedrecyclerview

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

@Suppress("UNCHECKED_CAST")
abstract class SectionedRecyclerViewAdapter<H : RecyclerView.ViewHolder, VH : RecyclerView.ViewHolder, F : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected abstract fun getSectionCount(): Int
    protected abstract fun getItemCountForSection(section: Int): Int
    protected abstract fun hasFooterInSection(section: Int): Boolean
    protected abstract fun onCreateSectionHeaderViewHolder(parent: ViewGroup?, viewType: Int): H
    protected abstract fun onCreateSectionFooterViewHolder(parent: ViewGroup?, viewType: Int): F
    protected abstract fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): VH
    protected abstract fun onBindSectionHeaderViewHolder(holder: H?, section: Int)
    protected abstract fun onBindSectionFooterViewHolder(holder: F?, section: Int)
    protected abstract fun onBindItemViewHolder(holder: VH?, section: Int, position: Int)

    // The row at an adapter position: its view type, section and position inside the section.
    private fun locate(position: Int): Triple<Int, Int, Int> {
        // The sections are walked anew on every call, so changed counts show without any
        // notification, while the real adapter caches positions and recounts them on data-change
        // notifications.
        var rest = position
        for (section in 0 until getSectionCount()) {
            if (rest == 0) return Triple(TYPE_HEADER, section, 0)
            rest -= 1
            val count = getItemCountForSection(section)
            if (rest < count) return Triple(TYPE_ITEM, section, rest)
            rest -= count
            if (hasFooterInSection(section)) {
                if (rest == 0) return Triple(TYPE_FOOTER, section, 0)
                rest -= 1
            }
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getItemCount(): Int = (0 until getSectionCount()).sumOf {
        1 + getItemCountForSection(it) + if (hasFooterInSection(it)) 1 else 0
    }

    override fun getItemViewType(position: Int) = locate(position).first

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_HEADER -> onCreateSectionHeaderViewHolder(parent, viewType)
        TYPE_FOOTER -> onCreateSectionFooterViewHolder(parent, viewType)
        else -> onCreateItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (type, section, inSection) = locate(position)
        when (type) {
            TYPE_HEADER -> onBindSectionHeaderViewHolder(holder as H, section)
            TYPE_FOOTER -> onBindSectionFooterViewHolder(holder as F, section)
            else -> onBindItemViewHolder(holder as VH, section, inSection)
        }
    }

    private companion object {
        /**
         * The real adapter lets subclasses choose header, footer and item view types per section;
         * here these three fixed values are always used.
         */
        const val TYPE_HEADER = 0
        const val TYPE_FOOTER = 1
        const val TYPE_ITEM = 2
    }
}
