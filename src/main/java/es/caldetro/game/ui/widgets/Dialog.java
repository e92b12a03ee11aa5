/*
 * Shows a single reusable in-game dialog laid over the activity's content in one of six styles:
 * message, text input, password input, plain list, tabbed list and tabbed list with headers.
 * show() stores the id, style, caption, text and button labels, then loadDialog() runs
 * clearDialogData, loadDialogData, loadButtons, loadRecycler and loadSizes in that order, each
 * reading the rows, tab widths and adapter left by the step before. Button, input and list clicks
 * update mCurrentListitem and mCurrentInputtext, and SendDialogResponse passes them with the
 * dialog id to the Listener before hiding. Text can come from the system soft keyboard or, if the
 * Listener accepts it, from a game keyboard that returns its text through textoDelTecladoJuego.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.caldetro.game.R;
import es.caldetro.game.Utils;
import es.caldetro.game.ui.widgets.adapter.DialogAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.strings.StringDecoder;

/**
 * Clase que define un dialog para la interfaz de usuario
 */
public class Dialog
{

  /**
   * True from show() until Hide(); it stays true while the layout is hidden for the game keyboard,
   * so showWithoutReset and textoDelTecladoJuego can bring the dialog back.
   */
  public boolean isShow;

  /**
   * Maps a fixed button code to a handler: 0 opens the keyboard, 1 sends a positive response and 2
   * a negative one; any other code does nothing.
   */
  public class DialogButtonListener implements View.OnClickListener
  {
    int mButtonCode;


    DialogButtonListener (int button_code)
    {
      super ();
      mButtonCode = button_code;
    }


    public void onClick (View v)
    {
      switch (mButtonCode)
      {
        case 0: onInputClick (v); break;
        case 1: onPositiveClick (v); break;
        case 2: onNegativeClick (v); break;
      }
    }
  }


  /**
   * _abrirTecladoJuego returns true when the game keyboard takes the input, which makes
   * abrirTeclado hide the dialog and wait for textoDelTecladoJuego; _sendDialogResponse gets the
   * button (1 positive, 0 negative), the row index and the input text as bytes.
   */
  public interface Listener
  {
    boolean _abrirTecladoJuego (String text, boolean esPassword);
    void _sendDialogResponse (int dialog_id, int response, int list_item, byte[] input_text_bytes);
  }


  /**
   * Style codes compared against mDialogStyle; a value outside 0..5 matches no branch in
   * setDialogStyle, loadDialogData or SendDialogResponse.
   */
  public final int DIALOG_STYLE_MSGBOX = 0;
  public final int DIALOG_STYLE_INPUT = 1;
  public final int DIALOG_STYLE_LIST = 2;
  public final int DIALOG_STYLE_PASSWORD = 3;
  public final int DIALOG_STYLE_TABLIST = 4;
  public final int DIALOG_STYLE_TABLIST_HEADERS = 5;

  private Activity activity;
  private Listener listener;
  /**
   * Set only when the Listener accepted the game keyboard; textoDelTecladoJuego ignores text
   * unless it is set, and Hide and show clear it.
   */
  private boolean mTecladoJuego = false;

  public View mDialogBody;
  public RecyclerView mDialogListRecycler;
  public ConstraintLayout mMainLayout;
  public DialogAdapter mListAdapter;

  private View mDialogTextLayout;
  private View mDialogInputLayout;
  public View mDialogListLayout;
  private View mDialogTabListRow;
  public View mDialogList;
  private TextView mDialogCaption;
  private TextView mDialogText;
  private EditText mDialogInput;
  private TextWatcher mDialogInputWatcher;
  /**
   * Up to four header cells for DIALOG_STYLE_TABLIST_HEADERS; the list is never split into more
   * than four columns.
   */
  public final TextView[] mDialogTabField = new TextView[4];
  private View mDialogButtonPositive;
  private View mDialogButtonNegative;
  private TextView mDialogButtonPositiveText;
  private TextView mDialogButtonNegativeText;

  /**
   * Raw row strings, colour codes included, built by loadDialogData and shared by reference with
   * the DialogAdapter.
   */
  private final ArrayList<String> mRowsList = new ArrayList<>();

  /**
   * Id of the dialog currently shown, echoed back unchanged in every response.
   */
  private int mCurrentDialogId = 0;
  public  int mDialogStyle = DIALOG_STYLE_MSGBOX;
  private String mCaption = StringDecoder.decode (-20734726041096L);
  private String mText = StringDecoder.decode (-20739021008392L);
  private String mButtonPositive = StringDecoder.decode (-20743315975688L);
  private String mButtonNegative = StringDecoder.decode (-20747610942984L);

  /**
   * Row index of the selection, -1 meaning none; list styles start at 0 once loadDialogData runs.
   */
  public int mCurrentListitem = -1;
  public String mCurrentInputtext = StringDecoder.decode (-20751905910280L);
  /**
   * Pixel width of each tab column, the widest measured cell plus a scaled padding of 32, used
   * both for the header cells and for the adapter's columns.
   */
  public int[] mTabSizes = new int[] { 0, 0, 0, 0 };


  /**
   * Inflates the dialog, adds it over the activity's existing content at full size, caches every
   * child view and starts hidden through Hide().
   */
  public Dialog (Activity prev_activity, Listener listener)
  {
    this.activity = prev_activity;
    this.listener = listener;

    ConstraintLayout mainLayout = (ConstraintLayout) activity.getLayoutInflater()
                                                             .inflate(R.layout.dialog,
                                                                      null);
    activity.addContentView (mainLayout,
       new ViewGroup.MarginLayoutParams (
        ViewGroup.MarginLayoutParams.MATCH_PARENT,
        ViewGroup.MarginLayoutParams.MATCH_PARENT
      )
    );

    mMainLayout = mainLayout;

    mDialogBody = mMainLayout.findViewById (R.id.dialog_layout);
    mDialogTextLayout = mMainLayout.findViewById (R.id.dialog_caption_layout);
    mDialogInputLayout = mMainLayout.findViewById (R.id.dialog_text_row);
    mDialogListLayout = mMainLayout.findViewById (R.id.dialog_list_column);
    mDialogTabListRow = mMainLayout.findViewById (R.id.dialog_list_tab);
    mDialogList = mMainLayout.findViewById (R.id.dialog_list);
    mDialogCaption = (TextView) mMainLayout.findViewById (R.id.dialog_caption);
    mDialogText = (TextView) mMainLayout.findViewById (R.id.dialog_text);
    mDialogInput = (EditText) mMainLayout.findViewById (R.id.dialog_input);
    mDialogTabField[0] = (TextView) mMainLayout.findViewById (R.id.txtTab0);
    mDialogTabField[1] = (TextView) mMainLayout.findViewById (R.id.txtTab1);
    mDialogTabField[2] = (TextView) mMainLayout.findViewById (R.id.txtTab2);
    mDialogTabField[3] = (TextView) mMainLayout.findViewById (R.id.txtTab3);
    mDialogListRecycler = (RecyclerView) mMainLayout.findViewById (R.id.recyclerLista);
    mDialogButtonPositive = mMainLayout.findViewById (R.id.dialog_button_positive);
    mDialogButtonNegative = mMainLayout.findViewById (R.id.dialog_button_negative);
    mDialogButtonPositiveText = (TextView) mMainLayout.findViewById (R.id.dialog_button_positive_text);
    mDialogButtonNegativeText = (TextView) mMainLayout.findViewById (R.id.dialog_button_negative_text);

    // The input is made non-focusable so a tap reaches the click listener and abrirTeclado can
    // choose between the game keyboard and the soft keyboard.
    mDialogInput.setShowSoftInputOnFocus (false);
    mDialogInput.setFocusable (false);
    mDialogInput.setOnClickListener (new es.caldetro.game.ui.widgets.DialogButtonListener (this, 0));

    Utils.scaleViewAndChildren (activity, mMainLayout);

    Hide();
  }


  private void onPositiveClick (View view)
  {
    SendDialogResponse (1,
                        mCurrentListitem,
                        mCurrentInputtext);
  }


  private void onNegativeClick (View view)
  {
    SendDialogResponse (0,
                        mCurrentListitem,
                        mCurrentInputtext);
  }


  private void onInputClick (View view)
  {
    abrirTeclado();
  }


  /**
   * A -1 index is ignored, so the previous selection and text stay in place.
   */
  private void onListItemClick (int listitem, String inputtext)
  {
    if (listitem == -1) return;

    mCurrentListitem = listitem;
    mCurrentInputtext = inputtext;
  }


  /**
   * A double tap confirms like the positive button, using whatever onListItemClick last stored.
   */
  private void onListDoubleClick ()
  {
    SendDialogResponse (1,
                        mCurrentListitem,
                        mCurrentInputtext);
  }


  /**
   * Entry points of the top-level DialogButtonListener (0 input, 1 positive, other negative) and
   * of DialogClickListener for the list rows.
   */
  public static void onFirstButtonClick (Dialog dialog, View view)
  {
    dialog.onInputClick (view);
  }


  public static void onSecondButtonClick (Dialog dialog, View view)
  {
    dialog.onPositiveClick (view);
  }


  public static void onThirdButtonClick (Dialog dialog, View view)
  {
    dialog.onNegativeClick (view);
  }


  public static void onItemClick (Dialog dialog, int listitem, String inputtext)
  {
    dialog.onListItemClick (listitem, inputtext);
  }


  public static void onItemDoubleClick (Dialog dialog)
  {
    dialog.onListDoubleClick ();
  }


  /**
   * The current input text and whether the style is password are offered to the Listener first; if
   * it declines, the input becomes focusable in touch mode and the soft keyboard is requested for
   * it.
   */
  private void abrirTeclado()
  {
    if (listener._abrirTecladoJuego (mDialogInput.getText().toString(), (mDialogStyle == DIALOG_STYLE_PASSWORD)))
    {
      mTecladoJuego = true;
      // Only the layout is hidden, not the dialog state, since isShow stays true for
      // textoDelTecladoJuego to restore it.
      mMainLayout.setVisibility (View.GONE);
    }
    else
    {
      mDialogInput.setFocusableInTouchMode (true);
      mDialogInput.requestFocus();
      InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService (StringDecoder.decode (-20756200877576L));
      inputMethodManager.showSoftInput (mDialogInput, InputMethodManager.SHOW_IMPLICIT);
    }
  }


  /**
   * Widens mTabSizes to fit every row, only for the two tab styles; for headers the sizes already
   * hold the header widths, so the result covers header and rows alike.
   */
  private void measureTabColumns()
  {
    int columnsSize = 0;
    if ((mDialogStyle != DIALOG_STYLE_TABLIST) && (mDialogStyle != DIALOG_STYLE_TABLIST_HEADERS)) return;

    for (String linea : mRowsList)
    {
      // Limit -1 keeps trailing empty fields, so a row ending in a separator still counts that
      // column.
      String[] fields = linea.split (StringDecoder.decode (-20962359307784L), -1);
      // Fields past the fourth are not measured; a row with six fields measures only four.
      if (fields.length < mTabSizes.length)
      {
        columnsSize = fields.length;
      }
      else
      {
        columnsSize = mTabSizes.length;
      }
      for (int ind = 0; ind < columnsSize; ind++)
      {
        // Each cell is measured without colour codes using the first header cell's paint; for
        // example cells measuring 80 and 120 in one column give 120 plus the padding.
        int newsize = Utils.getTextWidth(Utils.getColoredString(fields[ind]).toString(), mDialogTabField[0].getPaint()) + (int)Utils.scale (activity, 32);
        mTabSizes[ind] = (mTabSizes[ind] > newsize) ? mTabSizes[ind] : newsize;
      }
    }
  }


  /**
   * Hides the layout and the soft keyboard and clears both flags but keeps the loaded data, so
   * showWithoutReset(true) does nothing until the next show().
   */
  public void Hide()
  {
    isShow = false;
    mTecladoJuego = false;

    InputMethodManager imm = (InputMethodManager)activity.getSystemService (StringDecoder.decode (-20812035452424L));
    imm.hideSoftInputFromWindow (mDialogInput.getWindowToken(), 0);
    mMainLayout.setVisibility (View.GONE);
  }


  /**
   * For list styles a missing selection becomes row 0, so those dialogs always report a row; other
   * styles send -1 unchanged.
   */
  public void SendDialogResponse (int button, int listitem , String inputtext)
  {
    if (listitem == -1)
    {
      if ((mDialogStyle == DIALOG_STYLE_LIST) || (mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS) || (mDialogStyle == DIALOG_STYLE_TABLIST))
      {
        listitem = 0;
      }
    }

    try
    {
      // If the encoding is unsupported, no response reaches the Listener, yet the dialog is still
      // hidden below.
      byte[] input_text_bytes = inputtext.getBytes (StringDecoder.decode (-20867870027272L));
      listener._sendDialogResponse (mCurrentDialogId,
                                    button, listitem,
                                    input_text_bytes);
    }
    catch (UnsupportedEncodingException ignored) {}

    Hide();
  }


  /**
   * Resets everything one dialog leaves behind: rows, input text, selection, tab widths and header
   * cells, which stay hidden unless loadDialogData shows them again.
   */
  public void clearDialogData()
  {
    mRowsList.clear();
    mDialogInput.setText (StringDecoder.decode (-20923704602120L));
    mCurrentListitem = -1;
    mCurrentInputtext = StringDecoder.decode (-20927999569416L);
    mTabSizes[0] = mTabSizes[1] = mTabSizes[2] = mTabSizes[3] = 0;

    for (TextView fill_tab : mDialogTabField)
    {
      fill_tab.setText (StringDecoder.decode (-20932294536712L));
      fill_tab.setVisibility (View.GONE);
    }
  }


  /**
   * The positive button is always shown; the negative one is hidden when its label is empty.
   */
  public void loadButtons ()
  {
    mDialogButtonPositive.setVisibility (View.VISIBLE);
    mDialogButtonNegative.setVisibility (View.VISIBLE);

    mDialogButtonPositiveText.setText (mButtonPositive);
    mDialogButtonNegativeText.setText (mButtonNegative);
    mDialogButtonPositive.setOnClickListener (new es.caldetro.game.ui.widgets.DialogButtonListener (this, 1));
    if (mButtonNegative.isEmpty())
    {
      mDialogButtonNegative.setVisibility (View.GONE);
    }
    else
    {
      mDialogButtonNegative.setOnClickListener (new es.caldetro.game.ui.widgets.DialogButtonListener (this, 2));
    }

    // The watcher of the previous dialog is replaced, not kept beside the new one.
    mDialogInput.removeTextChangedListener (mDialogInputWatcher);
    // Every edit, including setText from textoDelTecladoJuego, copies the text into
    // mCurrentInputtext, which is what input and password dialogs send.
    mDialogInput.addTextChangedListener (mDialogInputWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged (CharSequence s, int start, int before, int count) {
        mCurrentInputtext = s.toString();
      }

      @Override
      public void afterTextChanged (Editable s) {}
    });
  }


  /**
   * Order matters: clearing first stops rows and tab widths piling up across dialogs, loadRecycler
   * needs the rows and widths from loadDialogData, and loadSizes uses the adapter loadRecycler
   * creates.
   */
  public void loadDialog()
  {
    clearDialogData();
    loadDialogData();
    loadButtons();
    loadRecycler();
    loadSizes();
  }


  /**
   * For message and input styles the text is shown as is; for list styles it is split into lines,
   * empty lines are skipped and the rest become rows.
   */
  public void loadDialogData()
  {
    setDialogStyle (mDialogStyle);
    mDialogCaption.setText (Utils.getColoredString (mCaption));

    if ((mDialogStyle == DIALOG_STYLE_MSGBOX)
      || (mDialogStyle == DIALOG_STYLE_INPUT)
      || (mDialogStyle == DIALOG_STYLE_PASSWORD))
    {
      mDialogText.setText (Utils.getColoredString (mText));
    }
    else
    {
      // The first row is preselected so an immediate confirm returns it.
      mCurrentListitem = 0;

      String[] fields_lines = mText.split (StringDecoder.decode (-20936589504008L), -1);
      for (int s_ind = 0; s_ind < fields_lines.length; s_ind++)
      {
        if (!fields_lines[s_ind].isEmpty())
        {
          int nb_fields = 0;
          if ((s_ind == 0) && (mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS))
          {
            String[] fill_tab = fields_lines[s_ind].split (StringDecoder.decode (-20945179438600L), -1);
            if (fill_tab.length > 4)
            {
              nb_fields = 4;
            }
            else
            {
              nb_fields = fill_tab.length;
            }

            for (int i = 0; i < 4; i++)
            {
              if (nb_fields <= i)
              {
                mDialogTabField[i].setVisibility (View.GONE);
              }
              else
              {
                mDialogTabField[i].setVisibility (View.VISIBLE);
                // Header widths seed mTabSizes here, before measureTabColumns widens them for the
                // rows.
                mTabSizes[i] = Utils.getTextWidth (Utils.getColoredString (fill_tab[i]).toString (), mDialogTabField[i].getPaint ()) + (int)Utils.scale (activity, 32);
                mDialogTabField[i].setText (Utils.getColoredString (fill_tab[i]));
              }
            }
          }
          else if ((s_ind == 0) || ((s_ind == 1) && (mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS)))
          {
            String default_item_value = Utils.getStringWithoutColors (fields_lines[s_ind]);
            if ((mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS)||(mDialogStyle == DIALOG_STYLE_TABLIST))
            {
              default_item_value = default_item_value.split (StringDecoder.decode (-20953769373192L))[0];
            }
            mCurrentInputtext = default_item_value;
            mRowsList.add (fields_lines[s_ind]);
          }
          else
          {
            mRowsList.add (fields_lines[s_ind]);
          }
        }
      }

      measureTabColumns();
    }
  }


  /**
   * Builds a vertical adapter over mRowsList; tab styles also get the column widths and a column
   * count, the largest field count over all rows, from 1 up to 4, so rows of 2 and 3 fields give
   * 3.
   */
  public void loadRecycler()
  {
    mDialogListRecycler.setLayoutManager (new LinearLayoutManager (activity,
                                                            RecyclerView.VERTICAL,
                                                            false));
    mListAdapter = new DialogAdapter (mRowsList,
                                      activity,
                                      ((mDialogStyle == DIALOG_STYLE_TABLIST)||(mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS)));

    if ((mDialogStyle == DIALOG_STYLE_TABLIST)||(mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS))
    {
      int nb_fields = 1;
      for (String field_lines : mRowsList)
      {
        int nb_num_fields;
        String[] fill_tab = field_lines.split (StringDecoder.decode (-20970949242376L), -1);
        if (fill_tab.length > 4)
        {
          nb_num_fields = 4;
        }
        else
        {
          nb_num_fields = fill_tab.length;
        }

        nb_fields = Math.max (nb_fields, nb_num_fields);
      }
      mListAdapter.setTabLayout (mTabSizes, nb_fields);
    }

    // One DialogClickListener takes both single and double taps, reaching onItemClick and
    // onItemDoubleClick.
    DialogClickListener clickListener = new DialogClickListener (this);
    mListAdapter.setOnClickListener (clickListener);
    mListAdapter.setOnDoubleClickListener (clickListener);
    mDialogListRecycler.setAdapter (mListAdapter);
  }


  /**
   * Widths are first reset to wrap_content so the list measures at its natural width; the posted
   * check runs after that layout and reads the real widths.
   */
  public void loadSizes()
  {
    ViewGroup.MarginLayoutParams params_list_layout = (ViewGroup.MarginLayoutParams)mDialogListLayout.getLayoutParams();
    params_list_layout.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
    mDialogListLayout.setLayoutParams (params_list_layout);

    ViewGroup.MarginLayoutParams params_list = (ViewGroup.MarginLayoutParams)mDialogList.getLayoutParams();
    params_list.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
    mDialogList.setLayoutParams (params_list);

    ViewGroup.MarginLayoutParams params_recycler_list = (ViewGroup.MarginLayoutParams) mDialogListRecycler.getLayoutParams();
    params_recycler_list.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
    mDialogListRecycler.setLayoutParams (params_recycler_list);

    mDialogBody.post (new Runnable() {
      @Override
      public void run () {
        // When the body is wider than the list, the list views get width 0 and the adapter is told
        // to match its parent; otherwise rows keep their own width.
        if (mDialogBody.getWidth() > mDialogList.getWidth())
        {
          if (mDialogBody.getWidth() > mDialogListLayout.getWidth()) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mDialogListLayout.getLayoutParams();
            layoutParams.width = 0;
            mDialogListLayout.setLayoutParams (layoutParams);
          }

          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mDialogList.getLayoutParams();
          params.width = 0;
          mDialogList.setLayoutParams (params);

          ViewGroup.MarginLayoutParams params_recycler = (ViewGroup.MarginLayoutParams)mDialogListRecycler.getLayoutParams();
          params_recycler.width = 0;
          mDialogListRecycler.setLayoutParams (params_recycler);
          mListAdapter.setMatchParent (true);
        }
        else
        {
          mListAdapter.setMatchParent (false);
        }


        // Header cells take the same widths as the row columns, so headers line up with the data.
        if (mDialogStyle == DIALOG_STYLE_TABLIST_HEADERS)
        {
          for (int field_x = 0 ; field_x < mDialogTabField.length; field_x++)
          {
            ViewGroup.LayoutParams layoutParams = mDialogTabField[field_x].getLayoutParams();
            layoutParams.width = mTabSizes[field_x];
            mDialogTabField[field_x].setLayoutParams (layoutParams);
          }
        }
      }
    });
  }


  /**
   * Only a visible input or password dialog reacts: a difference above 150 fixes the text area at
   * 104 scaled units and moves the dialog to the top center, while 150 or below restores the
   * centred wrap_content layout.
   */
  public void onHeightChanged (int visibleDiff)
  {
    if (mMainLayout.getVisibility() == View.VISIBLE)
    {
      if ((mDialogStyle == DIALOG_STYLE_INPUT) || (mDialogStyle == DIALOG_STYLE_PASSWORD))
      {
        if (visibleDiff <= 150)
        {
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDialogTextLayout.getLayoutParams ();
          params.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
          mDialogTextLayout.setLayoutParams (params);

          FrameLayout.LayoutParams paramsMain = (FrameLayout.LayoutParams) mMainLayout.getLayoutParams ();
          paramsMain.gravity = Gravity.CENTER;
          mMainLayout.setLayoutParams (paramsMain);
        }
        else
        {
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDialogTextLayout.getLayoutParams ();
          params.height = (int) Utils.scale (activity, 104);
          mDialogTextLayout.setLayoutParams (params);

          FrameLayout.LayoutParams paramsMain = (FrameLayout.LayoutParams) mMainLayout.getLayoutParams ();
          paramsMain.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
          mMainLayout.setLayoutParams (paramsMain);
        }
      }
    }
  }


  /**
   * Shows only the sections a style needs and sets the input type for the two input styles; the
   * tab header row is shown only with headers.
   */
  public void setDialogStyle (int style)
  {
    if (style == DIALOG_STYLE_MSGBOX)
    {
      mDialogTextLayout.setVisibility (View.VISIBLE);
      mDialogInputLayout.setVisibility (View.GONE);
      mDialogListLayout.setVisibility (View.GONE);
    }
    else if (style == DIALOG_STYLE_INPUT)
    {
      mDialogTextLayout.setVisibility (View.VISIBLE);
      mDialogInputLayout.setVisibility (View.VISIBLE);
      mDialogInput.setInputType (InputType.TYPE_CLASS_TEXT
                               | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                               | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
      mDialogListLayout.setVisibility (View.GONE);
    }
    else if (style == DIALOG_STYLE_LIST)
    {
      mDialogTextLayout.setVisibility (View.GONE);
      mDialogInputLayout.setVisibility (View.GONE);
      mDialogListLayout.setVisibility (View.VISIBLE);
      mDialogTabListRow.setVisibility (View.GONE);
    }
    else if (style == DIALOG_STYLE_PASSWORD)
    {
      mDialogTextLayout.setVisibility (View.VISIBLE);
      mDialogInputLayout.setVisibility (View.VISIBLE);
      mDialogInput.setInputType (InputType.TYPE_CLASS_TEXT
                               | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                               | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      mDialogListLayout.setVisibility (View.GONE);
    }
    else if (style == DIALOG_STYLE_TABLIST)
    {
      mDialogTextLayout.setVisibility (View.GONE);
      mDialogInputLayout.setVisibility (View.GONE);
      mDialogListLayout.setVisibility (View.VISIBLE);
      mDialogTabListRow.setVisibility (View.GONE);
    }
    else if (style == DIALOG_STYLE_TABLIST_HEADERS)
    {
      mDialogTextLayout.setVisibility (View.GONE);
      mDialogInputLayout.setVisibility (View.GONE);
      mDialogListLayout.setVisibility (View.VISIBLE);
      mDialogTabListRow.setVisibility (View.VISIBLE);
    }
  }


  /**
   * The text area height and gravity are reset first, undoing a compact layout onHeightChanged may
   * have left, before the dialog is rebuilt and shown.
   */
  public void show (int dialogid, int style,
                     String caption, String text,
                     String button1, String button2)
  {
    isShow = true;
    mTecladoJuego = false;
    // Undoes the focusability abrirTeclado may have enabled, so the next tap goes through the
    // click listener again.
    mDialogInput.setFocusable (false);

    mCurrentDialogId = dialogid;
    mDialogStyle = style;
    mCaption = caption;
    mText = text;
    mButtonPositive = button1;
    mButtonNegative = button2;

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mDialogTextLayout.getLayoutParams();
    params.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
    mDialogTextLayout.setLayoutParams (params);

    FrameLayout.LayoutParams paramsMain = (FrameLayout.LayoutParams) mMainLayout.getLayoutParams();
    paramsMain.gravity = Gravity.CENTER;
    mMainLayout.setLayoutParams (paramsMain);

    loadDialog();


    mMainLayout.setVisibility (View.VISIBLE);
  }


  /**
   * Toggles visibility without reloading, and only while a dialog is shown, so a hidden dialog
   * cannot be brought back this way.
   */
  public void showWithoutReset (boolean shown)
  {
    if (isShow)
    {
      int shown_value = shown ? View.VISIBLE : View.GONE;
      mMainLayout.setVisibility (shown_value);
    }
  }


  /**
   * Ignored unless the game keyboard was opened for this dialog; a null text keeps the current
   * input, otherwise the text replaces it with the cursor at the end.
   */
  public void textoDelTecladoJuego (String texto)
  {
    if (!mTecladoJuego) return;
    mTecladoJuego = false;

    if (texto != null)
    {
      mDialogInput.setText (texto);
      mDialogInput.setSelection (mDialogInput.getText().length());
    }

    if (isShow) mMainLayout.setVisibility (View.VISIBLE);
  }
}
