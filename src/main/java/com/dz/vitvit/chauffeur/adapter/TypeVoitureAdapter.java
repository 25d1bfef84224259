/*
 * Spinner adapter over strings that draws the selected item and the dropdown rows with the same
 * layout_spinner view, reading items through the superclass's getItem.
 */
package com.dz.vitvit.chauffeur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.R;

import java.util.ArrayList;

public class TypeVoitureAdapter extends ArrayAdapter<String> {


    public TypeVoitureAdapter(Context context, ArrayList<String> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * A recycled view is reused and only its text replaced; a new view is inflated from
     * layout_spinner when convertView is null.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.layout_spinner, parent, false
            );
        }

        TextView txt = convertView.findViewById(R.id.custom_spinner_text);
        txt.setText(getItem(position));
        return convertView;

    }
}
