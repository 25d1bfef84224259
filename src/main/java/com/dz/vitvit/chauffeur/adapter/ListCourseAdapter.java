/*
 * Fills item_course rows with a CourseVo's client, date, amount, start and end addresses and a
 * state badge. getCount, getCourse and getView all read the adapter's own list field, so whatever
 * list was last given through the constructor or setList decides what is counted and drawn.
 */
package com.dz.vitvit.chauffeur.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.R;
import com.dz.vitvit.chauffeur.vo.CourseVo;

import java.util.ArrayList;
import java.util.List;

public class ListCourseAdapter extends ArrayAdapter<CourseVo> {
    /**
     * Holds the same list handed to the superclass constructor until setList replaces it.
     */
    private List<CourseVo> list = new ArrayList<>();
    private Context context = null;

    public ListCourseAdapter(Context context, List<CourseVo> list) {
        super(context, R.layout.item_course, list);
        this.context = context;
        this.list = list;
    }

    public List<CourseVo> getList() {
        return list;
    }

    public void setList(List<CourseVo> list) {
        this.list = list;
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 to getCount() minus 1.
     */
    public CourseVo getCourse(int index) {
        return list.get(index);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the row is returned rather than added to parent; the recycled
        // view argument is not used, so each call inflates a new row.
        View listView = inflater.inflate(R.layout.item_course, parent, false);

        TextView client = listView.findViewById(R.id.course_client);
        TextView montant = listView.findViewById(R.id.course_montant);
        TextView depart = listView.findViewById(R.id.course_depart);
        TextView arriver = listView.findViewById(R.id.course_arriver);
        TextView date = listView.findViewById(R.id.course_date);
        TextView etat = listView.findViewById(R.id.course_badge);

        final CourseVo course = getCourse(position);
        client.setText(course.getClient());
        date.setText(course.getDate());
        // The amount is concatenated with the suffix, e.g. 1500 is shown as "1500DZ".
        montant.setText(course.getMontant() + "DZ");
        depart.setText(course.getDepart_longue());
        arriver.setText(course.getArrivee_longue());
        etat.setText(course.getEtat());
        // A switch on a String throws on null, so each course needs a state. The two matched
        // states get their badge drawables; any other state keeps the layout's badge background
        // and is drawn in black text.
        switch (course.getEtat()) {
            case "Termin\u00e9e":
                etat.setBackgroundResource(R.drawable.badge_terminer);
                break;
            case "Annul\u00e9e":
                etat.setBackgroundResource(R.drawable.badge_annuler);
                break;
            default:
                etat.setTextColor(Color.BLACK);
                break;
        }

        return listView;
    }

}
