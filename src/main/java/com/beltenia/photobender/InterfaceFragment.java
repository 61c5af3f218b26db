/*
 * Inflates a drag layout and reports it to the host activity, which must implement DragListener or
 * the casts throw. onDragStart is called when the view is created, and onDragEnd before the view
 * is destroyed.
 */
package com.beltenia.photobender;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltenia.photobender.view.draglayout.DragLayout;
import com.beltenia.photobender.view.draglayout.DragListener;

public class InterfaceFragment extends Fragment {

    DragLayout dragLayout;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kr_fragment_inteface, container, false);
        dragLayout = (DragLayout) view.findViewById(R.id.kr_drag_layout);
        ((DragListener) getActivity()).onDragStart(dragLayout);

        return view;
    }


    @Override
    public final void onDestroyView() {
        ((DragListener) getActivity()).onDragEnd(dragLayout);
        // onDragEnd runs before super, while dragLayout still refers to this fragment's view.
        super.onDestroyView();
    }
}
