/*
 * Lists the questions whose prerequisites are met and opens a dialog suited to each question's
 * type to answer it. determineActiveQuestions rebuilds the displayed list from all questions:
 * those marked always visible, plus those whose prerequisite answer is present in the shared
 * QuestionnaireState. Answers of every question left out are removed inside a Realm transaction.
 * Each handler writes the chosen answer to that state and calls determineActiveQuestions again, so
 * one answer can show or hide dependent questions. After markInvalidQuestions, required displayed
 * questions without an answer are drawn in red.
 */
package nl.evvono.rox;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.LocalAnswer;
import nl.evvono.rox.model.LocalQuestion;
import nl.evvono.rox.model.QuestionnaireState;
import nl.evvono.rox.util.Toasts;

public class QuestionListAdapter extends RecyclerView.Adapter<TwoLineListItem>
{
    /**
     * Every question as given; mQuestions is the displayed subset rebuilt from it.
     */
    private final List<LocalQuestion> mAllQuestions;
    private final List<LocalQuestion> mQuestions = new ArrayList<>();
    /**
     * Filled only once marking is turned on.
     */
    private final List<LocalQuestion> mInvalidQuestions = new ArrayList<>();
    private final QuestionnaireState mState;
    /**
     * When false, every row only shows a check-in-first error on tap.
     */
    private final boolean mAnswerEnabled;
    /**
     * Once set it is never reset, so each later rebuild recomputes the invalid list.
     */
    private boolean mMarkInvalidQuestions;

    QuestionListAdapter(List<LocalQuestion> questions, QuestionnaireState state, boolean answerEnabled)
    {
        mAllQuestions = questions;
        mState = state;
        mAnswerEnabled = answerEnabled;
        Log.d("QUESTIONCOUNT", "All questions: " + mAllQuestions.size());
        // Filtering runs here so getItemCount is correct right after construction.
        determineActiveQuestions();
    }

    @Override
    public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TwoLineListItem(parent);
    }

    @Override
    public void onBindViewHolder(TwoLineListItem holder, int position)
    {
        LocalQuestion question = mQuestions.get(position);
        String text = question.getText();
        if (question.isRequired())
            text += " *";
        View.OnClickListener onClickListener;
        if (mAnswerEnabled)
        {
            // A null or unrecognised type gets a listener that does nothing.
            if (question.getType() == null)
                onClickListener = v -> {};
            else switch (question.getType())
            {
                case LocalQuestion.QuestionType.SINGLE_CHOICE:
                case LocalQuestion.QuestionType.SINGLE_CHOICE_TEXT:
                case LocalQuestion.QuestionType.BINARY:
                    onClickListener = new SingleChoiceHandler(question);
                    break;
                case LocalQuestion.QuestionType.MULTI_CHOICE:
                case LocalQuestion.QuestionType.MULTI_CHOICE_TEXT:
                    onClickListener = new MultiChoiceHandler(question);
                    break;
                case LocalQuestion.QuestionType.SINGLE_LINE:
                case LocalQuestion.QuestionType.EMAIL:
                case LocalQuestion.QuestionType.PHONE:
                case LocalQuestion.QuestionType.MULTI_LINE:
                case LocalQuestion.QuestionType.NUMBER:
                    onClickListener = new TextHandler(question);
                    break;
                default:
                    onClickListener = v -> {};
            }
        }
        else onClickListener = v -> Toasts.error(v.getContext(), R.string.loc_check_in_first);
        // Red only while marking is on and this question was found unanswered at the last rebuild.
        int color = mMarkInvalidQuestions && mInvalidQuestions.contains(question) ? android.R.color.holo_red_dark : R.color.primaryText;
        holder.bind(text, mState.getAnswerText(question), color, onClickListener);
    }

    @Override
    public int getItemCount()
    {
        return mQuestions.size();
    }

    private void determineActiveQuestions()
    {
        mQuestions.clear();
        // Runs in a transaction because removeAnswer writes to the Realm-backed state.
        mState.getRealm().executeTransaction(realm ->
        {
            for (LocalQuestion question : mAllQuestions)
            {
                // Question B with prerequisite answer 12 is shown once answer 12 is chosen
                // elsewhere; picking another answer hides B and deletes B's answer on this
                // rebuild.
                if (question.isAlwaysVisible())
                    mQuestions.add(question);
                else if (question.getPrerequisiteAnswerId() != null && mState.hasAnswer(question.getPrerequisiteAnswerId().intValue()))
                    mQuestions.add(question);
                else mState.removeAnswer(question); // Cleanup unused answers
            }
        });
        if (mMarkInvalidQuestions)
        {
            mInvalidQuestions.clear();
            for (LocalQuestion question : mQuestions)
                if (question.isRequired() && !mState.hasAnswer(question))
                    mInvalidQuestions.add(question);
        }
        // A full refresh, because the list can grow or shrink.
        notifyDataSetChanged();
    }

    /**
     * Used by ProjectActivity so hidden questions are skipped when checking required answers.
     */
    boolean isDisplayed(LocalQuestion q)
    {
        return mQuestions.contains(q);
    }

    void markInvalidQuestions()
    {
        mMarkInvalidQuestions = true;
        determineActiveQuestions();
    }

    private class MultiChoiceHandler implements View.OnClickListener
    {
        private final LocalQuestion mQuestion;

        MultiChoiceHandler(LocalQuestion question)
        {
            mQuestion = question;
        }

        @Override
        public void onClick(View v)
        {
            // Labels go to the dialog; selected holds the option indices already chosen, so the
            // dialog opens with them ticked.
            List<String> answers = new ArrayList<>();
            List<LocalAnswer> selectedAnswers = mState.getAnswers(mQuestion);
            List<Integer> selected = new ArrayList<>();
            for (int i = 0; i < mQuestion.getAnswers().size(); i++)
            {
                LocalAnswer option = mQuestion.getAnswers().get(i);
                if (option == null)
                    continue;
                if (selectedAnswers.contains(option))
                    selected.add(i);
                answers.add(option.getText());
            }
            new MaterialDialog.Builder(v.getContext())
                    .items(answers)
                    .itemsCallbackMultiChoice(selected.toArray(new Integer[0]), (dialog, which, text) ->
                    {
                        // Maps the ticked dialog indices back to options by position.
                        List<Integer> selectedIndices = Arrays.asList(which);
                        List<LocalAnswer> selectedChoices = new ArrayList<>();
                        for (int i = 0; i < mQuestion.getAnswers().size(); i++)
                            if (selectedIndices.contains(i))
                                selectedChoices.add(mQuestion.getAnswers().get(i));
                        // Replaces the whole selection, so unticked options are dropped from the
                        // state.
                        mState.setAnswers(mQuestion, selectedChoices);
                        determineActiveQuestions();

                        return true;
                    })
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .build().show();
        }
    }

    private class SingleChoiceHandler implements View.OnClickListener
    {
        private final LocalQuestion mQuestion;

        SingleChoiceHandler(LocalQuestion question)
        {
            mQuestion = question;
        }

        @Override
        public void onClick(View v)
        {
            // -1 opens the dialog with nothing preselected.
            final int NONE = -1;
            int selectedIndex = NONE;
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < mQuestion.getAnswers().size(); i++)
            {
                String answer = mQuestion.getAnswers().get(i).getText();
                // Preselects by comparing option text with the current answer text; if two options
                // share a text, the last one wins.
                if (answer.equals(mState.getAnswerText(mQuestion)))
                    selectedIndex = i;
                answers.add(answer);
            }
            new MaterialDialog.Builder(v.getContext())
                    .items(answers)
                    .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) ->
                    {
                        // Only a real index writes an answer, so confirming with nothing chosen
                        // leaves the state as it was.
                        if (which > NONE)
                        {
                            mState.setAnswer( mQuestion, mQuestion.getAnswers().get(which));
                            determineActiveQuestions();
                        }
                        return true;
                    }).build().show();
        }
    }

    private class TextHandler implements View.OnClickListener
    {
        private final LocalQuestion mQuestion;
        /**
         * Chosen once per handler and applied to the dialog's input field on every click.
         */
        private final int mInputType;

        /**
         * Chooses the keyboard per type. SINGLE_LINE and any other type fall through to
         * single-line text with sentence caps.
         */
        TextHandler(LocalQuestion question)
        {
            mQuestion = question;
            int inputType;
            switch (question.getType())
            {
                case LocalQuestion.QuestionType.PHONE:
                    inputType = InputType.TYPE_CLASS_PHONE;
                    break;
                case LocalQuestion.QuestionType.NUMBER:
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;
                case LocalQuestion.QuestionType.EMAIL:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case LocalQuestion.QuestionType.MULTI_LINE:
                    inputType = InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                default:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            }
            mInputType = inputType;
        }

        @Override
        public void onClick(View v)
        {
            new MaterialDialog.Builder(v.getContext())
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .input(null, mState.getAnswerText(mQuestion), (dialog, input) -> parseAnswer(dialog.getContext(), input.toString()))
                    .inputType(mInputType)
                    .build().show();
        }

        /**
         * EMAIL and PHONE answers are checked before storing; a failed check shows a toast and
         * keeps the earlier answer, while other types are stored as typed.
         */
        private void parseAnswer(Context c, String answer)
        {
            switch (mQuestion.getType())
            {
                case LocalQuestion.QuestionType.EMAIL:
                    // Requires allowed local-part characters, one @, then dot-separated domain
                    // labels of 1 to 63 characters that start and end with a letter or digit.
                    if (!answer.matches("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$"))
                    {
                        Toasts.error(c, R.string.enter_valid_email);
                        return;
                    }
                    break;
                case LocalQuestion.QuestionType.PHONE:
                    // Length alone is checked, 3 to 10 inclusive: "0612345678" (10) passes,
                    // "+31612345678" (12) fails.
                    if (answer.length() < 3 || answer.length() > 10)
                    {
                        Toasts.error(c, R.string.enter_valid_phone);
                        return;
                    }
                    break;
            }
            mState.setAnswer(mQuestion, answer);
            // Rebuilding after the write lets a new text answer reveal or hide dependent
            // questions.
            determineActiveQuestions();
        }
    }
}
