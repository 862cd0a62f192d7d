/*
 * Runs the diagram editor screen. It builds the toolbar, the shape palette, the arrow spinner and
 * the pen, selection and text settings panels, then embeds a UMLDocument canvas and reacts to that
 * canvas's callbacks as its DocumentControlListener and OnShapeDropListener. onCreate wires the
 * views, creates the document and loads any file named by the launching Intent, and
 * onActivityResult loads another file when the diagram manager returns one. Selection callbacks
 * push the selected object's pen, text and fill settings into the panels and colour swatches, and
 * closing a panel pushes its settings back to the document. The save, reload and back paths either
 * save changed work, or offer to, before they load or finish. Each sliding panel's enabled flag
 * records whether it is logically open, apart from its visibility.
 */
package mk.g6.sdiagram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnHoverListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingSelectionLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;
import com.samsung.spenemulatorlibrary.ActivityWithSPenLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mk.g6.sdiagram.adapter.ArrowsListAdapter;
import mk.g6.sdiagram.adapter.OnShapeDropListener;
import mk.g6.sdiagram.adapter.ShapesListAdapter;
import mk.g6.sdiagram.exceptions.sPenSupportException;
import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.ObjectSample;
import mk.g6.sdiagram.model.Shape;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLDocument;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;
import mk.g6.sdiagram.uml.history.HistoryChangeListener;
import mk.g6.sdiagram.util.FetchDiagrams;
import mk.g6.sdiagram.util.SaveDiagramUtil;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class MainActivity extends ActivityWithSPenLayer implements OnShapeDropListener, DocumentControlListener {

    /**
     * onActivityResult acts only on results with this request code, and every result, matched or
     * not, is still passed to the superclass.
     */
    private static final int INTENT_MANAGE_DIAGRAMS = 1;
    /**
     * Created in initSpen and set to null in onDestroy. The arrow spinner listener checks it for
     * null, while the other handlers use it directly.
     */
    private UMLDocument umlDocument;
    /**
     * Updated when the pen panel closes and when a UMLShape is selected, and mirrored on the pen
     * colour swatch.
     */
    private int defaultPenColor = Color.BLACK;
    /**
     * Copied from the text panel each time that panel closes, then shown on the text colour
     * swatch.
     */
    private int defaultTextColor = Color.BLACK;
    private Button mPenBtn;
    private Button mSelectBtn;
    private Button mTextBtn;
    private Button mBtnSave;
    private Button mUndoBtn;
    private Button mRedoBtn;
    private Button btnMaximize;
    private Button btnMinimize;
    private Button btnShapes;
    private Button mFillColorBtn;
    private Button btnDocumentInfo;
    /**
     * Built in loadFile for intents that did not come from the manager, and used only to check the
     * lock and password.
     */
    private DocumentFile documentFile;
    private Button btnPrevPage;
    private Button btnNextPage;
    private Button btnSelectedPage;
    private ShapesListAdapter shapesAdapter;
    private Spinner spinnerArrows;
    private ArrowsListAdapter arrowsAdapter;
    private ArrayList<ObjectSample> listArrows;
    private View controlsBar;
    private SpenSettingPenLayout mPenSettingView;
    private SpenSettingSelectionLayout mSelectionSettingView;
    private SpenSettingTextLayout mTextSettingView;
    private TextView txtName;
    private EditText editName;
    private TextView txtLeft;
    private TextView txtRight;
    private Button btnAddPage;
    /**
     * Time in milliseconds of the last control bar toggle made by the hover button or by
     * clickToolBar. Both ignore a new toggle within 1000 ms of it.
     */
    protected long lastControlsBarAction;
    private LinearLayout layName;
    private LinearLayout layTxtName;
    private LinearLayout layDocumentInfo;
    private Typeface typeface;
    private Typeface typefaceMoon;
    private FrameLayout layShapes;
    /**
     * Negative x offset that the palette last slid out by. showShapesAnim starts its slide-in from
     * here, so a palette hidden by half of a 300 px width, giving -150, slides back in from -150.
     */
    private int layShapeOffset;
    private Toast toast;
    private GridView gridShapes;
    private LinearLayout btnPenColor;
    private LinearLayout btnTextColor;
    private LinearLayout btnFillColorLay;
    /**
     * These three indexes match the order of the items array built in showOptionsMenuPage.
     */
    private static final int CLICK_PAGE_REMOVE = 0;
    private static final int CLICK_PAGE_CHANGE_BACKGROUND = 1;
    private static final int CLICK_PAGE_ADD = 2;
    /**
     * Zero-based page index and page total, both taken from the latest onPageChange. Removing a
     * page needs pageCount above 1.
     */
    private int selectedPage = 0;
    private int pageCount = 0;
    /**
     * Last UMLShape reported by onShapeSelect, or null after a deselect. The fill colour dialog
     * opens with its fill colour.
     */
    private UMLShape selectedShape;
    private Handler animationHandler;
    /**
     * Hides the palette 2500 ms after start-up. removeAnimationCallback cancels it and sets it to
     * null, so it fires at most once, and any later cancel does nothing.
     */
    private Runnable hideAnimationRunnable;
    private SaveDiagramUtil saveDiagramUtil;
    /**
     * Supplies the folder list under Utills.ROOT_FOLDER that each SaveDiagramUtil dialog offers.
     */
    private FetchDiagrams fetchDiagrams;
    /**
     * True from onTextEditStart until onTextEditFinish.
     */
    private boolean isEditing;
    /**
     * Text settings of the last selected or edited object, compared in isTextInfoChanged. It stays
     * null until a line, shape, template or text edit callback assigns it.
     */
    private SpenSettingTextInfo selObjTextInfo;
    private SpenSettingTextInfo prevTextInfo;
    /**
     * Set when the save button writes to an existing file. A back press with no pending changes
     * then leaves out the dontUpdateThumb extra.
     */
    private boolean savedOnButton=false;

    /**
     * Shows the keyboard for the name field, then calls Utills.setupUIForTouch 2000 ms later if the
     * field still has focus. The call is posted from setImeVisibility and removed there when focus
     * is lost.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getBaseContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editName, 0);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (editName.hasFocus())
                            Utills.setupUIForTouch(findViewById(R.id.spenViewContainer), true, editName);
                    }
                }, 2000);
            }
        }
    };

    /**
     * initMain must run before initSpen, which uses the swatches and txtName it creates. loadFile
     * then needs the umlDocument that initSpen creates; without one (the pen SDK is unsupported and
     * its dialog closes the activity) nothing more is set up. A failed load keeps the blank
     * document. The orientation is taken from the document after loading, so a loaded file's
     * orientation wins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Two icon fonts: typeface serves the text, info and page buttons, and typefaceMoon serves
        // the pen, select, undo, redo, save, shapes, fill and free mode buttons.
        typeface = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");
        typefaceMoon = Typeface.createFromAsset(getAssets(), "icomoon.ttf");
        initMain();
        initSpen();
        if (umlDocument == null)
            return;

        try {
            loadFile(getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Sorry! Unable to load the requested file..", Toast.LENGTH_LONG).show();
        }

        setRequestedOrientation(umlDocument.getOrientation());
    }

    /**
     * Handles the manager's result, whose Intent names the diagram to open. A changed document
     * with a file is saved in place first. A failed save only shows a toast, and the load still
     * runs. A changed document without a file gets SaveDiagramUtil's dialog, and the load is
     * passed to that dialog as its first callback. An unchanged document loads straight away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (resultCode == RESULT_OK && requestCode == INTENT_MANAGE_DIAGRAMS) {
//					cancel any drawing operation
            umlDocument.closeControl();
            if (umlDocument.hasChanges()) {
                if (umlDocument.hasFile()) {
                    try {
                        umlDocument.save(umlDocument.getFile());
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Sorry! We was unable to save your document.",
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    try {
                        loadFile(data);
                    } catch (Exception ex) {
                        Toast.makeText(this, "Failed to load the requested file..", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                } else {
                    saveDiagramUtil.saveNoteFile(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadFile(data);
                            } catch (Exception ex) {
                                Toast.makeText(MainActivity.this, "Failed to load the requested file..", Toast.LENGTH_LONG).show();
                                ex.printStackTrace();
                            }
                        }
                    }, null, fetchDiagrams.getListOfFolders(Utills.ROOT_FOLDER));
                }
            } else {
                try {
                    loadFile(data);
                } catch (Exception ex) {
                    Toast.makeText(this, "Failed to load the requested file..", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Does nothing when the Intent has no data, so the blank document stays. Manager launches,
	 * marked by the fromManager extra, load at once. Other launches check the file's lock first
	 * and ask for a password when it is locked. Each load then copies the stored app name into
	 * both name views and, when there is a path extra, hands that path to setDocumentFile.
	 */
	private void loadFile(final Intent intent) throws IOException, JSONException {
		if (intent.getData() != null) {
			final Uri uri = intent.getData();
			// Only the URI's path is used to build this File, and the URI itself is kept for the
			// stream fallback.
			final File file = new File(uri.getPath());
			if (intent.hasExtra("fromManager")) {
				// If loading from the path throws anything, the catch reads the same URI as a
				// stream through the ContentResolver and closes the stream after that load
				// returns.
				try {
					umlDocument.load(file, false);
				} catch (Throwable e1) {
					InputStream is = getContentResolver().openInputStream(uri);
					umlDocument.load(is, false);
					is.close();
				}
				txtName.setText(umlDocument.spenNoteDoc.getAppName());
				editName.setText(txtName.getText());
				if (intent.hasExtra("path")) {
					String path = intent.getExtras().getString("path");
					umlDocument.setDocumentFile(new File(path));

				}
			} else {

				documentFile = new DocumentFile(new File(file.getAbsolutePath()));
				View unlockBoxView = View.inflate(this, R.layout.alert_unlock_box, null);
				final EditText editUnlock = (EditText) unlockBoxView.findViewById(R.id.editUnlock);
				// An unlocked file skips the dialog and loads in the else branch below, using the
				// same sequence.
				if (documentFile.isLocked()) {
					new AlertDialog.Builder(this).setTitle("Unlock").setView(unlockBoxView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// A wrong password only shows a toast. The dialog has
										// closed by then, so the blank document stays open.
										if (!documentFile.checkPassword(editUnlock.getText().toString())) {
											showToast("Wrong Password");
										} else {
											try {
												umlDocument.load(file, false);
											} catch (Throwable e1) {
												InputStream is = getContentResolver().openInputStream(uri);
												umlDocument.load(is, false);
												is.close();
											}
											txtName.setText(umlDocument.spenNoteDoc.getAppName());
											editName.setText(txtName.getText());
											if (intent.hasExtra("path")) {
												String path = intent.getExtras().getString("path");
												umlDocument.setDocumentFile(new File(path));
											}
										}
									} catch (IOException e) {
										showToast("Sorry! Unable to load the requested file..");
										e.printStackTrace();
									} catch (JSONException e) {
										showToast("Sorry! Unable to load the requested file..");
										e.printStackTrace();
									}

								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
									startActivity(new Intent(MainActivity.this, DiagramManagerActivity.class));
								}
							}).create().show();
				} else {
					try {
						umlDocument.load(file, false);
					} catch (Throwable e1) {
						InputStream is = getContentResolver().openInputStream(uri);
						umlDocument.load(is, false);
						is.close();
					}
					txtName.setText(umlDocument.spenNoteDoc.getAppName());
					editName.setText(txtName.getText());
					if (intent.hasExtra("path")) {
						String path = intent.getExtras().getString("path");
						umlDocument.setDocumentFile(new File(path));
					}
				}
			}
		}
	}

    /**
     * Looks up and wires the toolbar views, fills the arrow spinner and shape palette, and
     * schedules the palette's auto-hide. It runs before initSpen, so umlDocument and the settings
     * panels are still null here. The listeners read them only when they fire.
     */
    private void initMain() {
        fetchDiagrams = new FetchDiagrams(this);
        btnPenColor = (LinearLayout) findViewById(R.id.btnPenColor);
        btnTextColor = (LinearLayout) findViewById(R.id.btnTextColor);
        controlsBar = findViewById(R.id.layControls);
        // Hovering over the top band, which is as tall as the control bar, with only the secondary
        // button held toggles the bar. This happens once per hover entry and at most once per
        // second. Hover events in that band are consumed, and those below it are passed on.
        findViewById(R.id.layRoot).setOnHoverListener(new OnHoverListener() {
            // Cleared on each hover enter, so holding the button through a single hover toggles
            // the bar only once.
            private boolean isHandled = false;

            @Override
            public boolean onHover(View v, MotionEvent event) {
                int barHeight = controlsBar.getHeight();
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    isHandled = false;
                }
                if (event.getY() < barHeight) {
                    if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY && !isHandled
                            && System.currentTimeMillis() - lastControlsBarAction > 1000) {
                        MainActivity.this.toggleControlBar();
                        lastControlsBarAction = System.currentTimeMillis();
                        isHandled = true;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        mPenBtn = (Button) findViewById(R.id.btnPen);
        mPenBtn.setSelected(true);
        mPenBtn.setTypeface(typefaceMoon);
        // While the current tool type is not set to stroke, a tap only selects the pen button and
        // switches it to stroke. Once it is stroke, each tap toggles the pen panel, closing the
        // palette before the panel opens.
        mPenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Pen tool");
                int toolType = umlDocument.getToolType();
                // 2: stroke action
                if (umlDocument.getToolTypeAction(toolType) == 2) {
                    if (mPenSettingView.isShown()) {
                        mPenSettingView.setVisibility(View.GONE);
                    } else {
                        hideShapesAnim(layShapes.getWidth(), false);
                        mPenSettingView.setViewMode(6);
                        mPenSettingView.setVisibility(View.VISIBLE);
                    }
                } else {

                    selectButton(mPenBtn);
                    umlDocument.setToolTypeAction(toolType, 2);
                }
            }
        });

        mSelectBtn = (Button) findViewById(R.id.btnSelect);
        mSelectBtn.setTypeface(typefaceMoon);
        // Same pattern as the pen button, using the selection action and the selection panel.
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Selection tool");
                int toolType = umlDocument.getToolType();
                // 6: selection action
                if (umlDocument.getToolTypeAction(toolType) == 6) {
                    if (mSelectionSettingView.isShown()) {
                        mSelectionSettingView.setVisibility(View.GONE);
                    } else {
                        hideShapesAnim(layShapes.getWidth(), false);
                        mSelectionSettingView.setViewMode(0);
                        mSelectionSettingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    selectButton(mSelectBtn);
                    umlDocument.setToolTypeAction(toolType, 6);
                }
            }
        });

        mTextBtn = (Button) findViewById(R.id.btnText);
        mTextBtn.setTypeface(typeface);
        // Unlike pen and select, this button never changes the tool action. It only toggles the
        // text panel, and that panel's visibility listener in initSpen sets the button's selected
        // state.
        mTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Text tool");
                if (mTextSettingView.isShown()) {
                    mTextSettingView.setVisibility(View.GONE);
                } else {
                    hideShapesAnim(layShapes.getWidth(), false);
                    mTextSettingView.setViewMode(0);
                    mTextSettingView.setVisibility(View.VISIBLE);
                }
            }
        });

        mUndoBtn = (Button) findViewById(R.id.btnUndo);
        mUndoBtn.setTypeface(typefaceMoon);
        mUndoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Undo");
                umlDocument.undo();
            }
        });
        mRedoBtn = (Button) findViewById(R.id.btnRedo);
        mRedoBtn.setTypeface(typefaceMoon);
        mRedoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Redo");
                umlDocument.redo();
            }
        });

        mBtnSave = (Button) findViewById(R.id.btnSave);
        mBtnSave.setTypeface(typefaceMoon);
        // With no pending changes this only shows a toast. A document with a file saves in place
        // and sets savedOnButton. One without a file opens the save dialog, whose first callback
        // shows the new name and whose second returns the file as folderName and closes the
        // editor.
        mBtnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                umlDocument.closeControl();
                if (umlDocument.hasChanges()) {
                    if (umlDocument.hasFile()) {
                        try {
                            umlDocument.save(umlDocument.getFile());
                            savedOnButton=true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Sorry! We was unable to save your document.",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } else {
                        saveDiagramUtil.saveNoteFile(new Runnable() {

                            @Override
                            public void run() {
                                txtName.setText(umlDocument.getNoteDocument().getAppName());

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.setResult(RESULT_OK,
                                        getIntent().putExtra("folderName", umlDocument.getFile()));
                                finish();
                            }
                        }, fetchDiagrams.getListOfFolders(Utills.ROOT_FOLDER));
                    }
                } else {
                    showToast("Already saved");
                }
            }
        });

        btnMaximize = (Button) findViewById(R.id.btnMaximize);
        btnMaximize.setTypeface(typefaceMoon);
        // Turns free mode on and toggles the bar, which here hides it. btnMinimize appears 500 ms
        // later to turn free mode off and bring the bar back.
        btnMaximize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Fullscreen free mode ON");
                umlDocument.setFreemode(true);
                toggleControlBar();
            }
        });

        btnMinimize = (Button) findViewById(R.id.btnMinimize);
        btnMinimize.setTypeface(typefaceMoon);
        btnMinimize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Fullscreen free mode OFF");
                umlDocument.setFreemode(false);
                toggleControlBar();
            }
        });

        layDocumentInfo = (LinearLayout) findViewById(R.id.layDocumentInfo);
        // The info panel's enabled flag means open, and the toggle and slide methods read it
        // instead of visibility. The panel starts open.
        layDocumentInfo.setEnabled(true);

        btnDocumentInfo = (Button) findViewById(R.id.btnDocumentInfo);
        btnDocumentInfo.setTypeface(typeface);
        btnDocumentInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                MainActivity.this.toggleDocumentInfo();
            }
        });

        // Returning false leaves the long press unconsumed, so the platform can still deliver the
        // click on release and toggle the info panel as well.
        btnDocumentInfo.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptionsMenuPage();
                return false;
            }
        });

        btnAddPage = (Button) findViewById(R.id.btnAddPage);
        btnAddPage.setTypeface(typeface);
        btnAddPage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each page button first cancels the pending palette auto-hide.
                removeAnimationCallback();
                umlDocument.addPage();
            }
        });

        btnPrevPage = (Button) findViewById(R.id.btnPrevPage);
        btnPrevPage.setTypeface(typeface);
        btnPrevPage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAnimationCallback();
                umlDocument.onFlick(0);
            }
        });

        btnSelectedPage = (Button) findViewById(R.id.btnSelectedPage);
        btnSelectedPage.setTypeface(typeface);
        btnSelectedPage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAnimationCallback();
                showOptionsMenuPage();
            }
        });

        btnNextPage = (Button) findViewById(R.id.btnNextPage);
        btnNextPage.setTypeface(typeface);
        btnNextPage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAnimationCallback();
                umlDocument.onFlick(1);
            }
        });

        // Allows the long press on the name to give this field focus in touch mode, and gaining
        // focus is what opens the keyboard.
        editName = (EditText) findViewById(R.id.editName);
        editName.setFocusableInTouchMode(true);
        layName = (LinearLayout) findViewById(R.id.layName);

        txtLeft = (TextView) findViewById(R.id.txtLeft);
        txtLeft.setTypeface(typeface);

        txtRight = (TextView) findViewById(R.id.txtRight);
        txtRight.setTypeface(typeface);

        txtName = (TextView) findViewById(R.id.txtName);
        // Default name shown before any load. initSpen copies it into the note document's app
        // name.
        txtName.setText(Utills.DEFAULT_PROJECT_NAME);
        txtName.setClickable(false);


        layTxtName = (LinearLayout) findViewById(R.id.layTxtName);
        // Long press opens the name editor with the current name selected. The focus listener
        // below then shows the keyboard.
        layTxtName.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                removeAnimationCallback();
                layName.setVisibility(View.VISIBLE);
                editName.setText(txtName.getText());

                editName.requestFocus();
                editName.selectAll();
                return false;
            }
        });

        // Losing focus commits the name. Empty text keeps the old name, and any other text
        // replaces it. Either way setName receives txtName's text, and then the keyboard is shown
        // or hidden to match focus.
        editName.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    layName.setVisibility(View.GONE);
                    if (!editName.getText().toString().equalsIgnoreCase("")) {
                        txtName.setText(editName.getText().toString());
                    }
                    umlDocument.setName(txtName.getText().toString());
                }

                setImeVisibility(hasFocus);
            }
        });

        layShapes = (FrameLayout) findViewById(R.id.layShapes);
		// Same convention as the info panel: enabled means the palette is logically open.
		layShapes.setEnabled(true);

		btnShapes = (Button) findViewById(R.id.btnShapes);
		btnShapes.setTypeface(typefaceMoon);
		btnShapes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.this.toggleShapes();
			}
		});

		arrowsAdapter = new ArrowsListAdapter(this);
		spinnerArrows = (Spinner) findViewById(R.id.listArrows);
		spinnerArrows.setAdapter(arrowsAdapter);

		// This list's order is the spinner's order. The selection listener reads
		// listArrows.get(position), and onLineSelect finds an arrow's position with indexOf, so
		// both depend on the adapter showing this same list.
		listArrows = new ArrayList<ObjectSample>();
		listArrows.add(Arrow.Relation);
		listArrows.add(Arrow.Association);
		listArrows.add(Arrow.Aggregation);
		listArrows.add(Arrow.Composition);
		listArrows.add(Arrow.Dependency);
		listArrows.add(Arrow.Generalisation);
		listArrows.add(Arrow.Association2);
		arrowsAdapter.fillData(listArrows);
		spinnerArrows.setOnItemSelectedListener(onArrowTypeSelectListener);

		gridShapes = (GridView) findViewById(R.id.gridShapes);
		shapesAdapter = new ShapesListAdapter(this, this, this);
		gridShapes.setAdapter(shapesAdapter);
		List<ObjectSample> listShapes = new ArrayList<ObjectSample>();
		listShapes.add(Shape.Object);
		listShapes.add(Shape.Class);
		listShapes.add(Shape.Module);
		listShapes.add(Shape.Component);
		listShapes.add(Shape.Lollipop);
		listShapes.add(Shape.Block);
		listShapes.add(Shape.Package);
		listShapes.add(Shape.Object1);
		listShapes.add(Shape.Entity);
		listShapes.add(Shape.Note);
		listShapes.add(Shape.Actor);
		listShapes.add(Shape.UseCase);
		listShapes.add(Shape.Start);
		listShapes.add(Shape.End);
		listShapes.add(Shape.Activity);
		listShapes.add(Shape.State);
		listShapes.add(Shape.Condition);
		listShapes.add(Shape.Fork);
		listShapes.add(Shape.Lifeline);
		listShapes.add(Shape.Invocation);
		listShapes.add(Shape.SynchronousInvoation);

		shapesAdapter.fillData(listShapes);

		btnFillColorLay = (LinearLayout) findViewById(R.id.btnFillColorLay);
		mFillColorBtn = (Button) findViewById(R.id.btFillColor);
		mFillColorBtn.setTypeface(typefaceMoon);

		// Starts from the selected shape's fill, or the document's fill when no shape is selected.
		// OK passes the colour to umlDocument.setFillColor and shows it on the swatch, and Cancel
		// changes nothing.
		mFillColorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int initialColor = (selectedShape != null) ? selectedShape.getFillColor()
						: umlDocument.getFillColor();

				AmbilWarnaDialog dialog = new AmbilWarnaDialog(MainActivity.this, initialColor,
						new OnAmbilWarnaListener() {
							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								umlDocument.setFillColor(color);
								btnFillColorLay.setBackgroundColor(color);
							}

							@Override
							public void onCancel(AmbilWarnaDialog arg0) {

							}
						});

				dialog.show();

			}
		});
		hideAnimationRunnable = new Runnable() {

			@Override
			public void run() {
				hideShapesAnim(layShapes.getWidth(), false);
			}
		};
		animationHandler = new Handler();
		// The palette slides away after 2500 ms unless a page button, the name long press, a
		// palette touch or an earlier hide cancels this first.
		animationHandler.postDelayed(hideAnimationRunnable, 2500);
	}

    /**
     * Initialises the pen SDK only for intents that carry data and lack fromManager. Other
     * launches keep whatever Utills.isSpenFeatureEnabled already holds. It then creates the
     * document at twice the screen size in each direction, builds the three settings panels and
     * links them to the canvas. It returns early when the unsupported handler asks for that or
     * when creating the document throws.
     */
    private void initSpen() {
        if (getIntent().getData() != null && !getIntent().hasExtra("fromManager")) {
            try {
                Spen spenPackage = new Spen();
                spenPackage.initialize(this);
                Utills.isSpenFeatureEnabled = spenPackage.isFeatureEnabled(0);
            } catch (SsdkUnsupportedException e) {
                // processUnsupportedException decides whether this failure stops setup. When it
                // returns false, setup goes on as if the SDK had initialised.
                if (sPenSupportException.processUnsupportedException(e, this)) {
                    return;
                }
            } catch (Exception e1) {
                Toast.makeText(this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            }
        }

        FrameLayout spenViewContainer = (FrameLayout) findViewById(R.id.spenViewContainer);
        RelativeLayout spenViewLayout = (RelativeLayout) findViewById(R.id.spenViewLayout);

        Display display = getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();
        display.getRectSize(rect);

        try {
            umlDocument = new UMLDocument(this, this);
            if (umlDocument == null) {
                Toast.makeText(this, "Cannot create new SpenView.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!Utills.isSpenFeatureEnabled) {
                // finger tool draws strokes
                umlDocument.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, 2);

                Toast.makeText(this, "Device does not support Spen. \n You can draw stroke by finger", Toast.LENGTH_SHORT).show();
            }

			rect.bottom *= 2; // 2 pages in height.
			rect.right *= 2; // 2 pages in width.
			umlDocument.createDocument(rect);

        } catch (Exception e) {
            Toast.makeText(this, "Cannot create new NoteDoc.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        mPenSettingView = new SpenSettingPenLayout(this, new String(), spenViewLayout);
        if (mPenSettingView == null) {
            Toast.makeText(this, "Cannot create new PenSettingView.", Toast.LENGTH_SHORT).show();
        }

        mSelectionSettingView = new SpenSettingSelectionLayout(this, new String(), spenViewLayout);
        if (mSelectionSettingView == null) {
            Toast.makeText(this, "Cannot create new SelectionSettingView.", Toast.LENGTH_SHORT).show();

            finish();
        }
        if (umlDocument != null) {
            umlDocument.setSelectionSettings(mSelectionSettingView);
        }

        mTextSettingView = new SpenSettingTextLayout(this, new String(), new HashMap<String, String>(), spenViewLayout);
        if (mTextSettingView == null) {
            Toast.makeText(this, "Cannot create new TextSettingView.", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Text written on a fresh document starts at the size given by Utills.DEAULT_TEXT_SIZE.
        mTextSettingView.getInfo().size = Utills.DEAULT_TEXT_SIZE;

        // Closing the text panel clears the text button, copies the panel's colour to
        // defaultTextColor and the swatch, and pushes the settings to the document. Opening it
        // closes the pen and selection panels, so only one panel is open at a time.
        mTextSettingView.setVisibilityChangedListener(new SpenSettingTextLayout.ViewListener() {

            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.GONE) {
                    mTextBtn.setSelected(false);
                    defaultTextColor = mTextSettingView.getInfo().color;

                    btnTextColor.setBackgroundColor(defaultTextColor);
                    umlDocument.setTextSettings(mTextSettingView);
                } else {
                    mPenSettingView.setVisibility(View.GONE);
                    mSelectionSettingView.setVisibility(View.GONE);
                    mTextBtn.setSelected(true);
                }
            }
        });
        btnTextColor.setBackgroundColor(mTextSettingView.getInfo().color);

        if (umlDocument != null)
            umlDocument.setTextSettings(mTextSettingView);

        // The container draws later children on top, so where the panels overlap the text panel
        // covers the pen panel and both cover the selection panel.
        spenViewContainer.addView(mSelectionSettingView);
        spenViewContainer.addView(mPenSettingView);
        spenViewContainer.addView(mTextSettingView);

        if (umlDocument != null) {
            umlDocument.setBlankColor(0xFFDADADA);
            // The canvas joins spenViewLayout, the parent passed to each panel's constructor, and
            // every panel is then bound to it with setCanvasView.
            spenViewLayout.addView(umlDocument);

            mPenSettingView.setCanvasView(umlDocument);
            mTextSettingView.setCanvasView(umlDocument);
            mSelectionSettingView.setCanvasView(umlDocument);
            mPenSettingView.setBeautifyOptionEnabled(true);
            umlDocument.setSpenSettings(mPenSettingView);
        }

        // Closing the pen panel pushes its settings to the document and copies its colour to
        // defaultPenColor and the swatch. Opening it closes the text and selection panels.
        mPenSettingView.setVisibilityChangedListener(new SpenSettingPenLayout.ViewListener() {

            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.GONE) {
                    umlDocument.setSpenSettings(mPenSettingView);
                    defaultPenColor = mPenSettingView.getInfo().color;

                    btnPenColor.setBackgroundColor(defaultPenColor);
                } else {
                    mTextSettingView.setVisibility(View.GONE);
                    mSelectionSettingView.setVisibility(View.GONE);
                }
            }
        });

        if (umlDocument != null) {

            // On every history change the page's own history is cleared, then undo and redo are
            // enabled from the flags the document reports.
            umlDocument.setOnHistoryListener(new HistoryChangeListener() {

                @Override
                public void onHistoryChange(boolean isUndoable, boolean isRedoable) {
                    umlDocument.spenPageDoc.clearHistory();
                    System.gc();
                    mRedoBtn.setEnabled(isRedoable);

                    mUndoBtn.setEnabled(isUndoable);

                }
            });
        }
        // Needs umlDocument, so it is built only after the document exists.
        saveDiagramUtil = new SaveDiagramUtil(this, umlDocument, Context.LAYOUT_INFLATER_SERVICE);

        btnPenColor.setBackgroundColor(mPenSettingView.getInfo().color);
        // Seeds the note document's app name with the default shown in txtName. loadFile later
        // copies a loaded file's app name back into txtName.
        if (umlDocument != null)
            umlDocument.getNoteDocument().setAppName(txtName.getText().toString());
    }

    /**
     * Places the pen and text panels beside a selected object. The size comes from the pen panel,
     * then the text panel if the pen panel has no width yet, otherwise 150 by 100. The panels go
     * to the right unless x passes 70% of the canvas width. Example: a menu at x 600 beside an
     * object 200 wide gives 600+160+30 = 790, which is past 700 on a 1000 px canvas, so with w
     * 150, x = 600-160-150-30 = 260.
     */
    @Override
    public void onMenuShow(PointF menuPosition, RectF objectPos) {
        int w = mPenSettingView.getWidth();
        int h = mPenSettingView.getHeight();
        if (w == 0) {
            w = mTextSettingView.getWidth();
            h = mTextSettingView.getHeight();
        }
        if (w == 0) {
            w = 150;
            h = 100;
        }
        int x = (int) (menuPosition.x + objectPos.width() * 0.8f + 30);
        int y = (int) (menuPosition.y - objectPos.height() - h * 0.6);

        if (x > umlDocument.getWidth() * 0.7) {
            x = (int) (menuPosition.x - objectPos.width() * 0.8f - w - 30);
        }

        mPenSettingView.setPosition(x, y);
        mTextSettingView.setPosition(x, y);
    }

    @Override
    public void hideControls() {
    }

    /**
     * Hiding the bar shows btnMinimize 500 ms later, and showing it hides btnMinimize at once. The
     * bar's enabled flag is kept in step with its visibility.
     */
    public void toggleControlBar() {
        if (controlsBar.getVisibility() == View.VISIBLE) {
            controlsBar.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    btnMinimize.setVisibility(View.VISIBLE);
                }
            }, 500);
            controlsBar.setEnabled(false);
        } else {
            controlsBar.setEnabled(true);
            controlsBar.setVisibility(View.VISIBLE);
            btnMinimize.setVisibility(View.GONE);
        }
    }

    /**
     * Ends any open control on the document first. The enabled flag, not visibility, decides
     * whether the panel slides out or in.
     */
    public void toggleDocumentInfo() {
        umlDocument.closeControl();
        int height = layDocumentInfo.getHeight();
        if (layDocumentInfo.isEnabled()) {
            hideDocumentInfoAnim(height);
        } else {
            showDocumentInfoAnim(height);
        }
    }

    /**
     * Removes the palette auto-hide if it is still pending. After the first call the runnable is
     * null and later calls do nothing.
     */
    private void removeAnimationCallback() {
        if (hideAnimationRunnable != null) {
            animationHandler.removeCallbacks(hideAnimationRunnable);
            hideAnimationRunnable = null;
        }

    }

    /**
     * Slides the info panel down by its height over 200 ms, then sets it GONE. Because enabled is
     * cleared at the start, a second call during the slide does nothing. The button stays disabled
     * until the slide ends.
     */
    private void hideDocumentInfoAnim(int height) {
        if (layDocumentInfo.isEnabled()) {
            removeAnimationCallback();
            layDocumentInfo.setEnabled(false);
            btnDocumentInfo.setEnabled(false);
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
            anim.setFillAfter(false);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layDocumentInfo.setVisibility(View.GONE);
                    btnDocumentInfo.setEnabled(true);
                }
            });
            layDocumentInfo.startAnimation(anim);
        }
    }

    /**
     * Mirror of the hide: it slides up from its height to 0 and sets the panel VISIBLE only once
     * the slide ends.
     */
    private void showDocumentInfoAnim(int height) {
        if (!layDocumentInfo.isEnabled()) {
            layDocumentInfo.setEnabled(true);
            btnDocumentInfo.setEnabled(false);
            TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
            anim.setFillAfter(false);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layDocumentInfo.setVisibility(View.VISIBLE);
                    btnDocumentInfo.setEnabled(true);
                }
            });
            layDocumentInfo.startAnimation(anim);
        }
    }

    /**
     * Ends any open document control, then opens or closes the palette according to its enabled
     * flag.
     */
    public void toggleShapes() {
        umlDocument.closeControl();
        int width = layShapes.getWidth();
        if (layShapes.isEnabled()) {
            hideShapesAnim(width, false);
        } else {
            showShapesAnim(false);
        }
    }

    /**
     * Slides the palette left by width over 200 ms, stores -width for the next slide-in, swaps the
     * arrow icon and sets the palette GONE at the end. It closes the info panel on every call,
     * even when the palette is already closed.
     */
    private void hideShapesAnim(int width, boolean fillAfter) {
        if (layShapes.isEnabled()) {
            layShapeOffset = -width;
            removeAnimationCallback();
            layShapes.setEnabled(false);
            btnShapes.setText(getString(R.string.icon_moon_arrow_right));
            btnShapes.setEnabled(false);
            TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
            anim.setFillAfter(fillAfter);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layShapes.setVisibility(View.GONE);
                    btnShapes.setEnabled(true);
                }
            });
            layShapes.startAnimation(anim);
        }
        hideDocumentInfoAnim(layDocumentInfo.getHeight());
    }

    /**
     * Slides in from layShapeOffset to 0. It does nothing while the palette is already enabled,
     * which makes repeated calls safe to stack.
     */
    private void showShapesAnim(boolean fillAfter) {
        if (!layShapes.isEnabled()) {
            layShapes.setEnabled(true);
            btnShapes.setText(getString(R.string.icon_moon_arrow_left));
            btnShapes.setEnabled(false);
            TranslateAnimation anim = new TranslateAnimation(layShapeOffset, 0, 0, 0);
            anim.setFillAfter(fillAfter);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layShapes.setVisibility(View.VISIBLE);
                    btnShapes.setEnabled(true);
                }
            });
            layShapes.startAnimation(anim);
        }
    }

    /**
     * Only shows the bar and never hides it, with the same 1000 ms guard that the hover toggle
     * uses.
     */
    @Override
    public void clickToolBar() {
        if (controlsBar.getVisibility() == View.GONE && System.currentTimeMillis() - lastControlsBarAction > 1000) {
            toggleControlBar();
            lastControlsBarAction = System.currentTimeMillis();
        }
    }

    /**
     * A value of 1 selects the pen button, and any other value selects the selection button.
     */
    @Override
    public void selectButton(int which) {
        if (which == 1) {
            selectButton(mPenBtn);
        } else {
            selectButton(mSelectBtn);
        }
    }

    /**
     * Handles the back key. With pending changes, an open palette is closed and the key is
     * consumed. Otherwise a document with a file asks whether to save, discard or go back, and one
     * without a file opens the save dialog, where both callbacks return the file and finish. With
     * no changes the editor finishes, returning any file flagged dontUpdateThumb unless the save
     * button saved it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Set first, so a back press with no changes and no file finishes with result 3.
                setResult(3);
                umlDocument.closeControl();

                if (umlDocument.hasChanges()) {
                    if (layShapes.isEnabled()) {
                        hideShapesAnim(layShapes.getWidth(), false);
                        return true;
                    } else {
                        if (umlDocument.hasFile()) {
                            new AlertDialog.Builder(this).setTitle("Save Changes")
                                    .setMessage("Do you want to save latest changes?")
                                    .setPositiveButton("Save And Exit", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                umlDocument.save(umlDocument.getFile());
                                                MainActivity.this.setResult(RESULT_OK,
                                                        getIntent().putExtra("folderName", umlDocument.getFile()));
                                                finish();
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(),
                                                        "Sorry! We was unable to save your document.", Toast.LENGTH_SHORT)
                                                        .show();
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNeutralButton("Discard", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
									// Discard returns the file without saving it and adds
									// dontUpdateThumb.
									Intent intent = getIntent();
									intent.putExtra("folderName", umlDocument.getFile());
									intent.putExtra("dontUpdateThumb", true);
									MainActivity.this.setResult(RESULT_OK, intent);
									finish();
								}
							}).setNegativeButton("Back", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create().show();
							return true;
						} else {
							saveDiagramUtil.saveNoteFile(new Runnable() {
								@Override
								public void run() {
									MainActivity.this.setResult(RESULT_OK,
											getIntent().putExtra("folderName", umlDocument.getFile()));
									finish();
								}
							}, new Runnable() {
								@Override
								public void run() {
									MainActivity.this.setResult(RESULT_OK,
											getIntent().putExtra("folderName", umlDocument.getFile()));
									finish();
								}
							}, fetchDiagrams.getListOfFolders(Utills.ROOT_FOLDER));
							return true;
						}
					}
				} else {
					if (umlDocument.hasFile()) {
						Intent intent = getIntent();
						intent.putExtra("folderName", umlDocument.getFile());
						if(!savedOnButton){
							intent.putExtra("dontUpdateThumb", true);
						}
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Showing is posted to editName, so it runs after the focus change completes. Hiding removes a
	 * post that has not run yet, so focusing in and out quickly never shows the keyboard.
	 */
	private void setImeVisibility(final boolean visible) {
		if (visible) {
			editName.post(mShowImeRunnable);
		} else {
			editName.removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getBaseContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
				Utills.setupUIForTouch(findViewById(R.id.spenViewContainer), false, editName);
			}
		}
	}

	/**
	 * Offers remove, background and add as a list. Each row only gets the icon typeface, and each
	 * chosen position is matched against the CLICK_PAGE_* constants.
	 */
	public void showOptionsMenuPage() {
		AlertDialog.Builder clickPageDialog = new AlertDialog.Builder(this);
		clickPageDialog.setTitle("Page Settings").setCancelable(true);
		String textRemove = getResources().getString(R.string.click_page_remove);
		String textBackground = getResources().getString(R.string.click_page_change_background);
		String textAddPage = getResources().getString(R.string.click_page_add);
		String[] item = new String[] { textRemove, textBackground, textAddPage };
		ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				tv.setTypeface(typeface);

				return v;
			}
		};
		clickPageDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {

				case CLICK_PAGE_REMOVE:
					// selectedPage and pageCount come from the last onPageChange. Until that call
					// pageCount is 0, and the only page is never removed.
					if (pageCount > 1) {
						umlDocument.removePage(selectedPage);
					} else {
						Toast.makeText(MainActivity.this, "This page can not be removed.", Toast.LENGTH_SHORT).show();
					}
					break;
				case CLICK_PAGE_CHANGE_BACKGROUND:

					// Opens with the current page's background colour, and update redraws once a
					// new colour is applied.
					AmbilWarnaDialog colorDialog = new AmbilWarnaDialog(MainActivity.this,
							umlDocument.spenPageDoc.getBackgroundColor(), new OnAmbilWarnaListener() {
								@Override
								public void onOk(AmbilWarnaDialog dialog, int color) {
									umlDocument.spenPageDoc.setBackgroundColor(color);
									umlDocument.update();
								}

								@Override
								public void onCancel(AmbilWarnaDialog arg0) {

								}
							});
					colorDialog.show();
					break;
				case CLICK_PAGE_ADD:
					umlDocument.addPage();
					break;
				}
			}
		});
		final AlertDialog dialog = clickPageDialog.create();
		dialog.show();
	}

    /**
     * Marks only v as selected and closes all three settings panels. Callers that want a panel
     * open show it after this call, as onLineSelect does.
     */
    private void selectButton(View v) {
        mPenBtn.setSelected(false);
        mSelectBtn.setSelected(false);
        mTextBtn.setSelected(false);
        v.setSelected(true);
        mPenSettingView.setVisibility(View.GONE);
        mTextSettingView.setVisibility(View.GONE);
        mSelectionSettingView.setVisibility(View.GONE);
    }

    /**
     * Cancels any showing toast and closes the document before the superclass tears down the
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (toast != null)
            toast.cancel();
        if (umlDocument != null) {
            umlDocument.close();
            umlDocument = null;
        }
        super.onDestroy();
    }

    /**
     * A null shape only shows the drag hint. Otherwise the drop point is mapped to document
     * coordinates, and when it falls inside the document a 150 by 100 object of that style is
     * added with its top-left corner there. A drop mapped to (40, 60) gives (40, 60, 190, 160). A
     * drop outside adds nothing, and either way the palette slides back in.
     */
    @Override
    public void onShapeDrop(Shape shape, float x, float y) {
        if (shape == null) {
            showToast("Drag the shape and drop to the document.");
        } else {
            PointF pos = umlDocument.getDocumentPoint(new PointF(x, y), false);
            RectF docRect = new RectF(0, 0, umlDocument.getWidth(), umlDocument.getHeight());
            if (docRect.contains(pos.x, pos.y)) {
                RectF rect = new RectF(pos.x, pos.y, pos.x + 150, pos.y + 100);
                umlDocument.onNewObject(shape.getShapeStyle(), null, rect);
                umlDocument.update();
            }
            showShapesAnim(true);
        }
    }

    /**
     * The spinner listener is detached while the spinner is set from the line or from the default
     * arrow, and reattached at the end. A null line restores the previous text and pen settings. A
     * line loads its text, arrow and pen settings, opens the pen panel and switches the tool to
     * stroke.
     */
    @Override
    public void onLineSelect(UMLLine line, Arrow defaultArrow, SpenSettingTextInfo prevTextInfo,
                             SpenSettingPenInfo prevPenInfo) {
        spinnerArrows.setOnItemSelectedListener(null);
        if (line == null) {
            btnTextColor.setBackgroundColor(prevTextInfo.color);
            mTextSettingView.setInfo(prevTextInfo);
            btnPenColor.setBackgroundColor(prevPenInfo.color);
            mPenSettingView.setInfo(prevPenInfo);
            spinnerArrows.setSelection(listArrows.indexOf(defaultArrow));
        } else {
            btnTextColor.setBackgroundColor(line.getTextInfo(prevTextInfo).color);
            selObjTextInfo = line.getTextInfo(prevTextInfo);
            if (selObjTextInfo != null)
                mTextSettingView.setInfo(selObjTextInfo);
            spinnerArrows.setSelection(listArrows.indexOf(line.getArrowType()));
            selectButton(mPenBtn);
            mPenSettingView.setViewMode(6);
            mPenSettingView.setVisibility(View.VISIBLE);
            mPenSettingView.setInfo(line.getPenInfo());
            umlDocument.setToolTypeAction(umlDocument.getToolType(), 2);
        }
        spinnerArrows.setOnItemSelectedListener(onArrowTypeSelectListener);
    }

    /**
     * Works like onShapeSelect but leaves selectedShape and defaultPenColor unchanged, so the fill
     * dialog still starts from the last UMLShape selected or from the document's colour.
     */
    @Override
    public void onTemplateShapeSelect(UMLTamplateObject selectedObj, int defaultColor, SpenSettingTextInfo prevTextInfo,
                                      SpenSettingPenInfo prevPenInfo) {
        if (selectedObj != null) {
            btnTextColor.setBackgroundColor(selectedObj.getTextInfo(prevTextInfo).color);
            selObjTextInfo = selectedObj.getTextInfo(prevTextInfo);
            if (selObjTextInfo != null)
                mTextSettingView.setInfo(selObjTextInfo);
            btnPenColor.setBackgroundColor(selectedObj.getPenInfo().color);
            btnFillColorLay.setBackgroundColor(selectedObj.getFillColor());
            selectButton(mPenBtn);
            mPenSettingView.setViewMode(6);
            mPenSettingView.setVisibility(View.VISIBLE);
            mPenSettingView.setInfo(selectedObj.getPenInfo());
            umlDocument.setToolTypeAction(umlDocument.getToolType(), 2);
        } else {
            btnTextColor.setBackgroundColor(prevTextInfo.color);
            mTextSettingView.setInfo(prevTextInfo);
            btnPenColor.setBackgroundColor(prevPenInfo.color);
            mPenSettingView.setInfo(prevPenInfo);
            btnFillColorLay.setBackgroundColor(defaultColor);
        }
    }

    /**
     * selectedShape is assigned last, null included, so after a deselect the fill dialog falls
     * back to the document's fill colour.
     */
    @Override
    public void onShapeSelect(UMLShape selectedObj, int defaultFillColor, SpenSettingTextInfo prevTextInfo,
                              SpenSettingPenInfo prevPenInfo) {
        if (selectedObj != null) {
            btnTextColor.setBackgroundColor(selectedObj.getTextInfo(prevTextInfo).color);
            selObjTextInfo = selectedObj.getTextInfo(prevTextInfo);
            if (selObjTextInfo != null)
                mTextSettingView.setInfo(selObjTextInfo);
            defaultPenColor = selectedObj.getPenInfo().color;
            btnPenColor.setBackgroundColor(defaultPenColor);
            btnFillColorLay.setBackgroundColor(selectedObj.getFillColor());
            selectButton(mPenBtn);
            mPenSettingView.setViewMode(6);
            mPenSettingView.setVisibility(View.VISIBLE);
            mPenSettingView.setInfo(selectedObj.getPenInfo());
            umlDocument.setToolTypeAction(umlDocument.getToolType(), 2);
        } else {
            btnTextColor.setBackgroundColor(prevTextInfo.color);
            mTextSettingView.setInfo(prevTextInfo);
            btnPenColor.setBackgroundColor(prevPenInfo.color);
            mPenSettingView.setInfo(prevPenInfo);
            btnFillColorLay.setBackgroundColor(defaultFillColor);
        }
        selectedShape = selectedObj;
    }

    /**
     * Compares color, size, style and font of the document's current text settings with
     * selObjTextInfo, and any one difference returns true. A selection or text edit callback must
     * have set selObjTextInfo before this is called.
     */
    @Override
    public boolean isTextInfoChanged() {
        SpenSettingTextInfo currentTextInfo = umlDocument.getTextSettingInfo();
        if (currentTextInfo.color != selObjTextInfo.color || currentTextInfo.size != selObjTextInfo.size
                || currentTextInfo.style != selObjTextInfo.style || currentTextInfo.font != selObjTextInfo.font) {
            return true;
        } else
            return false;

    }

    /**
     * With fillAfter set, the slide covers fill times the palette width: a width of 300 and fill
     * 0.5 slide 150 px and set layShapeOffset to -150. Without it, the full width is used and fill
     * is ignored.
     */
    @Override
    public void hideShapesAnimation(float fill, boolean fillAfter) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (fillAfter) {
            hideShapesAnim((int) (layShapes.getWidth() * fill), fillAfter);
        } else
            hideShapesAnim(layShapes.getWidth(), fillAfter);

    }

    @Override
    public void minimizeShapesAnimation() {
    }

    /**
     * The menu key toggles the info panel, and returning false keeps the options menu from being
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toggleDocumentInfo();
        return false;
    }

    /**
     * Cancels the previous toast, so quick successive actions replace one message instead of
     * queueing several. Each call inflates the custom layout into a new Toast shown at the bottom
     * centre.
     */
    private void showToast(String description) {
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(getApplicationContext());
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(description);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Stores the zero-based page and the total for the remove option. The label is one-based, so
     * page 0 of 3 reads "1/3". The final branch sets free mode to the value it already has.
     */
    @Override
    public void onPageChange(int page, int total) {
        selectedPage = page;
        pageCount = total;
        String icon = getResources().getString(R.string.icon_selected_page);

        btnSelectedPage.setText(icon + " " + (page + 1) + "/" + total);
        umlDocument.nottifyHistoryState();

        showToast("Page " + (page + 1));
        if (umlDocument.isFreemode())
            umlDocument.setFreemode(true);
        else
            umlDocument.setFreemode(false);
    }

    /**
     * Keeps the settings it was given, loads the object's text settings into the text panel,
     * selects the text button, closes the palette and opens the text panel.
     */
    @Override
    public void onTextEditStart(UMLBaseObject object, SpenSettingTextInfo prevTextInfo) {

        isEditing = true;
        this.prevTextInfo = prevTextInfo;
        selObjTextInfo = object.getTextInfo(prevTextInfo);
        if (selObjTextInfo != null)
            mTextSettingView.setInfo(selObjTextInfo);
        selectButton(mTextBtn);
        hideShapesAnim(layShapes.getWidth(), false);
        mTextSettingView.setInfo(object.getTextInfo(prevTextInfo));
        btnTextColor.setBackgroundColor(mTextSettingView.getInfo().color);
        mTextSettingView.setViewMode(0);
        mTextSettingView.setVisibility(View.VISIBLE);

    }

    /**
     * Puts the given text settings back into the panel and returns to the pen button with the
     * stroke action.
     */
    @Override
    public void onTextEditFinish(SpenSettingTextInfo prevTextInfo) {
        isEditing = false;
        mTextSettingView.setInfo(prevTextInfo);

        umlDocument.setToolTypeAction(umlDocument.getToolType(), 2);
        selectButton(mPenBtn);
    }

    /**
     * Touching the palette cancels its pending auto-hide.
     */
    @Override
    public void onShapeListTouch() {
        removeAnimationCallback();
    }

    @Override
    public void onLoadComplete() {
        showToast("Load Complete");
    }

    @Override
    public void onSaveComplete() {
        showToast("Successfully saved");
    }

    /**
     * A selection sets the line style to the arrow at that position in listArrows, and clearing
     * the selection falls back to Association. Both first check that umlDocument exists.
     */
    AdapterView.OnItemSelectedListener onArrowTypeSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long arg3) {
            if (umlDocument != null)
                umlDocument.setLineStyle((Arrow) listArrows.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            if (umlDocument != null)
                umlDocument.setLineStyle(Arrow.Association);
        }
    };
}
