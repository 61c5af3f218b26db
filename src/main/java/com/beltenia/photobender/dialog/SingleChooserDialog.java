/*
 * Base for list dialogs where the user taps one of several rows. A subclass fills the
 * package-visible choices list before onCreateDialog, supplies a preconfigured AlertDialog.Builder
 * through createBuilder, and receives the tapped row's index in onChoiceSelected. ChoiceAdapter
 * turns each SingleChoice into a row showing its text with left and right icons, and SingleChoice
 * can be written to and read from a Parcel.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.R;

import java.util.List;

public abstract class SingleChooserDialog extends DialogFragment {

    public static class SingleChoice implements Parcelable {
        final String text;
        final int leftIcon;
        final int rightIcon;

        public SingleChoice(final String text, final int leftIcon) {
            this.text = text;
            this.leftIcon = leftIcon;
            // 0 means no drawable for that side, so this row shows only the left icon.
            this.rightIcon = 0;
        }

        public SingleChoice(final String text) {
            this.text = text;
            this.leftIcon = R.drawable.kr_icon_movie_24dp;
            this.rightIcon = R.drawable.kr_icon_ext_link;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes text, leftIcon, rightIcon in that order; the private Parcel constructor must read
         * them back in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(leftIcon);
            dest.writeInt(rightIcon);
        }

        public static final Creator<SingleChoice> CREATOR = new Creator<SingleChoice>() {
            @Override
            public SingleChoice createFromParcel(Parcel in) {
                return new SingleChoice(in);
            }

            @Override
            public SingleChoice[] newArray(int size) {
                return new SingleChoice[size];
            }
        };

        /**
         * Used by CREATOR when a SingleChoice is rebuilt from a Parcel.
         */
        private SingleChoice(final Parcel source) {
            text = source.readString();
            leftIcon = source.readInt();
            rightIcon = source.readInt();
        }
    }

    static public final class ChoiceAdapter extends BaseAdapter {
        private List<SingleChoice> choiceList;
        private Context context;

        /**
         * @param choiceList such that item indexes would match in callback onChoiceSelected.
         */
        public ChoiceAdapter(final Context context, final List<SingleChoice> choiceList) {
            this.context = context;
            this.choiceList = choiceList;
        }

        @Override
        public int getCount() {
            return choiceList.size();
        }

        @Override
        public Object getItem(int position) {
            return choiceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves, matching the index passed to onChoiceSelected.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Reused rows carry their ViewHolder in the tag, so the button lookup happens once per
            // inflated row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                final int resourceLayout = R.layout.kr_dialog_single_chooser_item;
                final LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(resourceLayout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            final SingleChoice singleChoice = choiceList.get(position);
            holder.button.setText(singleChoice.text);
            // Icons are set on every bind, so a recycled row never keeps the previous choice's
            // icons.
            holder.button.setCompoundDrawablesWithIntrinsicBounds(singleChoice.leftIcon, 0, singleChoice.rightIcon, 0);
            return convertView;
        }
    }

    static final class ViewHolder {
        @BindView(R.id.kr_button)
        TextView button;
        public ViewHolder(final View view) {
            // Binding fills button from the row view's kr_button.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Not saved with the fragment state; HelpDialog rebuilds it in onCreate, which runs before
     * onCreateDialog, and it must be non-null by then since the adapter reads its size.
     */
    List<SingleChoice> choices;


    public SingleChooserDialog() {
    }

    protected abstract void onChoiceSelected(int choice);

    /**
     * @return builder with all properties except choices set.
     */
    protected abstract AlertDialog.Builder createBuilder(Context context);

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = createBuilder(getActivity());
        // The adapter and the click handler share the same list order, so which is the index into
        // choices.
        builder.setAdapter(
                new SingleChooserDialog.ChoiceAdapter(getContext(), choices),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChoiceSelected(which);
                    }
                }
        );
        return builder.create();
    }

}
