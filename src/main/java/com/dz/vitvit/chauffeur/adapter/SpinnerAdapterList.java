/*
 * Spinner adapter over strings that draws both the closed spinner and its dropdown rows with the
 * same layout_spinner view, reusing a recycled view when one is given. checkEmpty lets callers
 * test whether the list it was built from has any entries.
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
import java.util.List;

public class SpinnerAdapterList extends ArrayAdapter<String> {
    private List<String> list = new ArrayList<>();

    public SpinnerAdapterList(Context context, ArrayList<String> list) {
        // The resource id 0 is never inflated by the superclass because getView and
        // getDropDownView are both overridden.
        super(context, 0, list);
        this.list = list;
    }

    public boolean checkEmpty() {
        return list.isEmpty();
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
     * Inflates only when no recycled view is supplied, then replaces the text with
     * getItem(position).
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
