/*
 * Shows one book cover in the fragment-based pager and reports taps on it to the hosting activity.
 * The cover drawable and the 1-based book number come from the "src" and "index" arguments set by
 * the creating adapter. onAttach binds the host as BookInterface, so the fragment can only be
 * attached to an activity that implements it.
 */
package com.dordario.eew.view.books;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordario.eew.R;

public class BooksFragment extends Fragment {

    /**
     * Set in onAttach and used by the cover's click listener.
     */
    BookInterface listener;

    public BooksFragment() {

    }

    public static BooksFragment newInstance() {
        return new BooksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.book_vol, container, false);

        ImageView bookCover = (ImageView) rootView.findViewById(R.id.book_pic);
        // Arguments must be present before the view is created. newInstance sets none, so the
        // caller has to supply "src" and "index".
        bookCover.setImageResource(getArguments().getInt("src"));
        bookCover.setScaleType(ImageView.ScaleType.FIT_END);
        final int index = getArguments().getInt("index");
        bookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBookSelected(index);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement BookInterface fails here with ClassCastException as soon
        // as it attaches, not later on the first click.
        if (context instanceof BookInterface) {
            listener = (BookInterface) context;
        } else {
            throw new ClassCastException(context.toString() +
                    " must implemenet BookFragment.BookInterface");
        }
    }

    /**
     * Implemented by the host activity, which receives the 1-based number of the tapped book.
     */
    public interface BookInterface {
        void onBookSelected(int number);
    }
}
