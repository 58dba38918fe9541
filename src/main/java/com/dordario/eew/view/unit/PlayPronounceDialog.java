/*
 * Offers playback options in a dialog and passes the choice to the host activity as an array of
 * flags. Argument type 1 selects a reading mode, which uses other title and texts, hides the
 * word/definition/example row and accepts only next-unit or loop. Any other type needs at least
 * one of word, definition or example. Text labels toggle their checkboxes through onClick,
 * next-unit and loop uncheck each other, and the show-answer option appears only while show-unit
 * is checked outside reading mode.
 */
package com.dordario.eew.view.unit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class PlayPronounceDialog extends SimpleDialogFragment implements View.OnClickListener {

    private CheckBox wordCheckBox;
    private CheckBox definitionCheckBox;
    private CheckBox exampleCheckBox;
    private CheckBox loopCheckBox;
    private CheckBox nextUnitCheckBox;
    private CheckBox showUnitCheckBox;
    private CheckBox showAnswerCheckBox;
    private PlayPronounceListener listener;

    /**
     * Throws ClassCastException when the host does not implement PlayPronounceListener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PlayPronounceListener) {
            listener = (PlayPronounceListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet PlayPronounceInterface");
        }
    }

    private int getDialogType() {
        // Missing arguments or a missing key give type 0.
        return (getArguments() != null) ? getArguments().getInt("type", 0) : 0;
    }

    @Override
    protected eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder build(
            eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder builder) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View playPronounceLayout = inflater.inflate(R.layout.play_pronounce, null);
        final int dialogType = getDialogType();
        wordCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_word);
        definitionCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_def);
        exampleCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_exam);
        loopCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_loop);
        nextUnitCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_next_unit);
        showUnitCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_show_unit);
        showAnswerCheckBox = (CheckBox) playPronounceLayout.findViewById(R.id.play_all_show_answer);
        final View playPronouncePartsLayout = playPronounceLayout.findViewById(R.id.play_all_parts_layout);
        final TextView message = (TextView) playPronounceLayout.findViewById(R.id.play_all_message);
        final TextView showUnitText = (TextView) playPronounceLayout.findViewById(R.id.play_all_show_unit_txt);
        final TextView loopText = (TextView) playPronounceLayout.findViewById(R.id.play_all_loop_txt);

        wordCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        definitionCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        exampleCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        loopCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        nextUnitCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        showUnitCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        showAnswerCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        final ViewGroup viewGroup = (ViewGroup) playPronounceLayout.findViewById(R.id.crouton_viewg);

        final View playPronounceAnswerLayout = playPronounceLayout
                .findViewById(R.id.play_all_show_answer_layout);
        // The answer row stays hidden until show-unit is checked.
        playPronounceAnswerLayout.setVisibility(View.GONE);
        showUnitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In reading mode the answer row never appears. Unchecking show-unit also clears
                // show-answer, so a hidden answer option cannot stay selected.
                if (dialogType != 1) {
                    if (isChecked) {
                        playPronounceAnswerLayout.setVisibility(View.VISIBLE);
                    } else {
                        showAnswerCheckBox.setChecked(false);
                        playPronounceAnswerLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Reading mode swaps the message, title texts and labels and hides the parts row.
        if (dialogType == 1) {
            message.setText(R.string.play_all_reading_message);
            playPronouncePartsLayout.setVisibility(View.GONE);
            showUnitText.setText(R.string.show_unit_reading);
            loopText.setText(R.string.loop_reading);
        }
        // onClick maps each label to its checkbox. The two checkboxes are registered as well, so
        // clicking them directly also keeps next-unit and loop exclusive.
        showUnitText.setOnClickListener(this);
        loopText.setOnClickListener(this);
        playPronounceLayout.findViewById(R.id.play_all_word_txt).setOnClickListener(this);
        playPronounceLayout.findViewById(R.id.play_all_def_txt).setOnClickListener(this);
        playPronounceLayout.findViewById(R.id.play_all_exam_txt).setOnClickListener(this);
        playPronounceLayout.findViewById(R.id.play_all_next_unit_txt).setOnClickListener(this);
        playPronounceLayout.findViewById(R.id.play_all_show_answer_txt).setOnClickListener(this);
        nextUnitCheckBox.setOnClickListener(this);
        loopCheckBox.setOnClickListener(this);

        // Slots are 0 all three parts, 1 word, 2 definition, 3 example, 4 loop, 5 next unit, 6
        // show unit and 7 show answer, each 1 when chosen and 0 otherwise. The same array is
        // refilled and passed on every valid press.
        final int settings[] = new int[8];
        builder.setTitle((dialogType != 1) ? R.string.play_all_title : R.string.play_all_reading_title);
        builder.setFontPath("Fonts4000/koodak.otf");

        builder.setView(playPronounceLayout);

        builder.setNegativeButton(R.string.pr_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.pr_play, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reading mode requires next unit or loop; other types require word, definition or
                // example.
                boolean valid = true;
                if (dialogType == 1) {
                    if (!(nextUnitCheckBox.isChecked() || loopCheckBox.isChecked()))
                        valid = false;
                } else {
                    if (!(wordCheckBox.isChecked() || definitionCheckBox.isChecked() || exampleCheckBox.isChecked()))
                        valid = false;
                }
                if (valid) {
                    settings[0] = 0;
                    settings[1] = wordCheckBox.isChecked() ? 1 : 0;
                    settings[2] = definitionCheckBox.isChecked() ? 1 : 0;
                    settings[3] = exampleCheckBox.isChecked() ? 1 : 0;
                    settings[4] = loopCheckBox.isChecked() ? 1 : 0;
                    settings[5] = nextUnitCheckBox.isChecked() ? 1 : 0;
                    settings[6] = showUnitCheckBox.isChecked() ? 1 : 0;
                    settings[7] = showAnswerCheckBox.isChecked() ? 1 : 0;

                    // First slot flags that word, definition and example are all selected
                    settings[0] = (settings[1] == 1 && settings[2] == 1 && settings[3] == 1) ? 1 : 0;
                    // For example, with word and example checked but not definition, slots 1 to 3
                    // are 1, 0, 1 and slot 0 is 0. Checking all three makes slot 0 equal 1.
                    listener.onPlayRequested(settings, dialogType);
                    dismiss();
                } else {
                    // On an invalid choice the dialog stays open, and an error toast appears while
                    // the fragment is attached.
                    if (getActivity() != null) {
                        es.dmoral.toasty.Toasty.error(getActivity(), getString(R.string.play_all_choose_one_error),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return builder;
    }

    /**
     * Shown under the tag "Play_pronounce". Returns null when AppUtils.showDialogFragment reports
     * true, otherwise the new fragment.
     */
    public static PlayPronounceDialog newInstance(FragmentActivity activity, int dialogType) {
        PlayPronounceDialog frag = new PlayPronounceDialog();
        Bundle args = new Bundle();
        args.putInt("type", dialogType);
        frag.setArguments(args);
        if (AppUtils.showDialogFragment(activity, frag, "Play_pronounce"))
            return null;
        else
            return frag;
    }

    @Override
    public void onClick(View v) {
        // performClick toggles a box and fires its listeners, including this method for the
        // next-unit and loop boxes.
        switch (v.getId()) {
            case R.id.play_all_word_txt:
                wordCheckBox.performClick();
                break;
            case R.id.play_all_def_txt:
                definitionCheckBox.performClick();
                break;
            case R.id.play_all_exam_txt:
                exampleCheckBox.performClick();
                break;
            case R.id.play_all_next_unit_txt:
                // Loop is cleared even when this click unchecks next unit.
                nextUnitCheckBox.performClick();
                loopCheckBox.setChecked(false);
                break;
            case R.id.play_all_loop_txt:
                loopCheckBox.performClick();
                nextUnitCheckBox.setChecked(false);
                break;
            case R.id.play_all_show_unit_txt:
                showUnitCheckBox.performClick();
                break;
            case R.id.play_all_show_answer_txt:
                showAnswerCheckBox.performClick();
                break;
            // Direct clicks on these two checkboxes arrive here after the box has toggled.
            case R.id.play_all_next_unit:
                loopCheckBox.setChecked(false);
                break;
            case R.id.play_all_loop:
                nextUnitCheckBox.setChecked(false);
                break;
        }
    }

    /**
     * settings follows the slot layout built in the play button, and dialogType is the type from
     * newInstance.
     */
    public interface PlayPronounceListener {
        void onPlayRequested(int[] settings, int dialogType);
    }
}
