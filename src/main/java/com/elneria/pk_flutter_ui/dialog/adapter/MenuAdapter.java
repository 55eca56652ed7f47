/*
 * The adapter behind the bottom menu's ListView. Each row is inflated from the given layout, whose
 * root must be a TextView or the cast in getView fails, and is styled from its PkitemBean.
 */
package com.elneria.pk_flutter_ui.dialog.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elneria.pk_flutter_ui.dialog.utils.DialogTextUtils;

import java.util.List;

import model.PkitemBean;

/**
 * The list entries of the bottom menu: one row per item, its title styled the way
 * BottomMenuDialog styles the cancel entry.
 */
public class MenuAdapter extends ArrayAdapter<PkitemBean> {
    /**
     * Kept because getView inflates the layout itself instead of using ArrayAdapter's own view.
     */
    private final int itemLayout;

    public MenuAdapter(Context context, int itemLayout, List<PkitemBean> items) {
        super(context, itemLayout, items);
        this.itemLayout = itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row each time: the styles below are only set when given, so a reused row would
        // keep another item's font, colour or size.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
        PkitemBean item = getItem(position);
        row.setText(item.getTitle());
        if (!TextUtils.isEmpty(item.getFont())) {
            // The font may name an asset file or a family; applyFont tries the asset first.
            DialogTextUtils.applyFont(getContext(), row, item.getFont());
        }
        if (!TextUtils.isEmpty(item.getTitleColor())) {
            // parseColor accepts forms such as #333333 and throws IllegalArgumentException for a
            // string it cannot read.
            row.setTextColor(Color.parseColor(item.getTitleColor()));
        }
        // A font size of -1 keeps the size from the layout.
        if (item.getFontSize() != -1) {
            // setTextSize takes the size in scaled pixels.
            row.setTextSize(item.getFontSize());
        }
        // Alpha is set on every row whatever else is given; 1.0 is fully opaque.
        row.setAlpha((float) item.getAlpha());
        return row;
    }
}
