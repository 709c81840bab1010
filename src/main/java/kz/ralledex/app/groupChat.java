/*
 * Shows one group conversation and keeps its message list in step with frames pushed in through
 * onMessageSocket. Outgoing actions (text, replies, location, contacts, forwarded messages,
 * deletions, status changes and page requests) are built as JSON objects with a "cmd" and a "data"
 * object and handed to chat.wp whenever that field is non-null. Images, videos and voice notes are
 * first posted as multipart forms to the configApp domain plus "upload". The reply's mediaURL and
 * fileName then go out as a tagged sendMessage. Every change to the shared messages list is
 * followed by a notify on adapterMess, and most frame handlers then save the whole list under the
 * group id. openWindow has to run inside onCreateView before the shared-content branch, because it
 * assigns messageInput and adapterMess; onResume then asks for page 0 and sends an "online"
 * status.
 */
package kz.ralledex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.ContactsAdapter;
import kz.ralledex.app.adapterForList.adapter.adapterForSmiles;
import kz.ralledex.app.adapterForList.adapter.messageListForUserAdapter;
import kz.ralledex.app.adapterForList.objected.messageObject;
import kz.ralledex.app.ui.main.RecyclerTouchListener;
import kz.ralledex.app.ui.main.Vibration;

import life.knowledge4.videotrimmer.utils.FileUtils;

import me.piruin.quickaction.ActionItem;
import me.piruin.quickaction.QuickAction;

import mumayank.com.airlocationlibrary.AirLocation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one group, identified by the "id" argument. A handful of fields carry state
 * between listeners and frame handlers. messages and adapterMess hold the list. countPages,
 * PAGE_SIZE and loadingMessage drive paging. selectDeleted marks delete selection mode.
 * insertMessage counts echoes to skip, and destroy tells whether the screen is still in front. All
 * of these are read and written on the main thread: user callbacks run there, and socket frames
 * and upload results are posted to the main looper before they touch them.
 */
public class groupChat extends Fragment {
    /**
     * Holds the voice recorder between the press and release of the record button. It is set in
     * onStart only once the permission is granted, and it is set back to null after release in
     * onCancel, in onLessThanSecond and when prepare fails.
     */
    private MediaRecorder recorder = null;

    RecordButton recordButton;
    ImageView wallpaper;
    EmojiPopup emojiPopup;
    /**
     * Last status received in a sendStatus frame for this group: "online", "print" or "empty".
     * While it is anything but "empty", the echo of this user's own message is stored with status
     * 2.
     */
    public String userStatus = "empty";
    String getUserName;
    ImageButton SendContacts;
    /**
     * Single OkHttpClient created in the constructor and reused by the voice-note upload and by
     * both media upload paths in onActivityResult. Calls are enqueued, so their callbacks arrive
     * on OkHttp's threads and must post back to the main looper before touching views.
     */
    private final OkHttpClient client;
    FragmentTransaction fTrans;
    String getUserPhone;
    String getUserId;
    String avatar;
    RecyclerView listMessage;
    Toolbar toolbar;
    ViewGroup rootView;
    EmojiEditText messageInput;
    ImageButton smileClicked;
    ImageButton buttonSendedAudio;
    ProgressBar progressBar;
    ProgressBar progresebleAtach;
    ProgressBar progressLoadImage;
    ProgressBar sendAudioProgress;
    ImageButton openVideoChoiser;
    SharedPreferences sPref;
    LinearLayout linearLayout3;
    ImageButton btn_send;
    FrameLayout audioPlayerViwe;
    ImageButton cancelSendAudioClose;
    ImageButton gpsButton;
    String myId;
    messageListForUserAdapter adapterMess;
    ImageButton buttonSelectTypeMessageAdd;
    FrameLayout selectedTypeMessage;
    AudioSenseiPlayerView audio_player;
    ImageButton cameraButton;
    FrameLayout newMessageBlock;
    adapterForSmiles adapter;
    /**
     * Becomes true in onStop, onDestroyView and onDestroy and false again in onResume. The
     * removeGroupUser handler checks it so that neither the toast nor popBackStack runs for a
     * screen that is no longer showing.
     */
    Boolean destroy = false;
    /**
     * Static, so one value is shared by every groupChat instance; that is why onCreateView and
     * onResume reset it to 25. loadCashMessage sets it to the cached count, and each older page
     * that arrives adds 25. The scroll listener only pages once the adapter holds at least this
     * many items.
     */
    private static int PAGE_SIZE = 25;
    FrameLayout cancelDeleted;
    FrameLayout deletedMessages;
    FrameLayout deletedButtonMessage;
    private AirLocation airLocation;
    /**
     * Number of forwarded sendMessage echoes still to be ignored. Forwarding in onActivityResult
     * code 25 adds one per recipient, and each sendMessage frame that arrives while it is above
     * zero subtracts one instead of inserting a message. For example, forwarding to three contacts
     * sets it to 3, and the next three echoes are dropped.
     */
    public Integer insertMessage = 0;
    /**
     * Backing list for adapterMess, newest message at index 0. New and echoed messages are
     * inserted at 0, and older pages are appended at the end, which the reversed layout shows at
     * the top.
     */
    ArrayList<messageObject> messages = new ArrayList<>();
    /**
     * Guards onStart so a second start gesture does not create another MediaRecorder while one is
     * running. It is cleared in onCancel, onFinish and onLessThanSecond.
     */
    public Boolean startRecord = false;

    public groupChat() {
        this.client = new OkHttpClient();
    }

    /**
     * Converts density-independent pixels to device pixels and truncates toward zero. For example,
     * 40 dp on a screen with density 2.0 gives 80, and with density 1.5 gives 60.
     */
    public static int convertDpToPixels(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    /**
     * Page number sent with the next scroll-triggered getMessage. onResume resets it to 0 before
     * asking for the first page, and every getMessage frame adds one, so after the first page
     * arrives the next request asks for page 1.
     */
    public Integer countPages = 0;

    /**
     * True while a scroll-triggered request for an older page is outstanding. It blocks further
     * page requests, and it tells the getMessage handler to append rather than replace the list.
     */
    public Boolean loadingMessage = false;
    /**
     * True while the delete selection bar is shown. Only then do taps toggle the "deleted" flag on
     * the user's own messages.
     */
    public Boolean selectDeleted = false;


    /**
     * Builds the view and lets openWindow wire every control and load the cached list. The method
     * then handles content shared into the app and enables the options menu. progressBar is
     * assigned before openWindow because loadCashMessage, called at its end, hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_group_chat, container, false);
        progressBar = view.findViewById(R.id.progressBar);

        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

        // The static page size may still hold a value left by an earlier instance, so it and
        // loadingMessage are reset before any paging can happen.
        PAGE_SIZE = 25;
        loadingMessage = false;

        wallpaper = view.findViewById(R.id.wallpaper);


        openWindow(view);
        // Content shared into the app, used once: text prefills the input, an image is uploaded as [IMG].
        String typeShare = getArguments().getString("typeShare"), dataShare = getArguments().getString("dataShare");
        if (typeShare != null) {
            // Removing the key from the arguments Bundle stops a later onCreateView with the same
            // arguments from posting the same shared content again.
            getArguments().remove("typeShare");
            if (typeShare.equals("text")) {
                messageInput.setText(dataShare);
            } else {
                ArrayList<MediaFile> shared = new ArrayList<>();
                shared.add(new MediaFile(dataShare, MediaFile.TYPE_IMAGE, 0));
                // A non-text share is wrapped as a single MediaFile of TYPE_IMAGE with duration 0
                // and fed through the picker-result path with request code 123, so it is uploaded
                // and sent as [IMG]. Because onActivityResult posts its work to the main looper,
                // the upload starts only after onCreateView has returned.
                onActivityResult(123, android.app.Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", shared));
            }
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        return view;


    }

    /**
     * Asks AirLocation for the current position, keeping the instance in airLocation. On success
     * it asks for confirmation, and only a positive answer sends a sendMessage with the
     * coordinates. Longitude comes first: a fix at longitude 76.9 and latitude 43.2 becomes
     * "[GEOPOINT]76.9,43.2[/GEOPOINT]". On failure only a toast is shown.
     */
    public void sendGPS() {
        airLocation = new AirLocation(getActivity(), true, true, new AirLocation.Callbacks() {
            @Override
            public void onSuccess(final Location locations) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Вы уверены что хотите поделится своим местоположением?");
                builder.setCancelable(true);
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        JSONObject user = new JSONObject();
                        try {
                            user.put("cmd", "sendMessage");
                            // The location object is captured as final from onSuccess, so the
                            // coordinates sent are those of the fix that opened the dialog, even
                            // if the user answers later.
                            user.put("data", new JSONObject()
                                    .put("fromID", myId)
                                    .put("groupID", getUserId)
                                    .put("message", "[GEOPOINT]"+locations.getLongitude()+","+locations.getLatitude()+"[/GEOPOINT]")

                            );
                            // With chat.wp null the message is dropped without notice. An
                            // exception thrown by send is logged and does not close the dialog
                            // flow.
                            if (chat.wp != null) {
                                try{
                                    chat.wp.send(user.toString());
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }

                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.setNegativeButton("Нет", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void onFailed(AirLocation.LocationFailedEnum locationFailedEnum) {
                Toast.makeText(getContext(), "Не удалось определить местоположение!", Toast.LENGTH_LONG).show();

            }
        });
    }


    /**
     * Binds the list, input bar and attachment controls of the inflated view and installs their
     * listeners, then fills the list from the cached "array" argument. It must run before anything
     * reads messageInput, adapterMess or the toolbar. loadCashMessage is called last because it
     * needs adapterMess, listMessage and progressBar to exist.
     */
    public void openWindow(final View view) {
        listMessage = view.findViewById(R.id.listMessage);
        listMessage.setHasFixedSize(true);
        adapterMess = new messageListForUserAdapter(getContext(), messages);
        listMessage.setAdapter(adapterMess);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout puts adapter position 0 at the bottom, so index 0 of messages, the
        // newest, sits next to the input bar. Higher positions scroll up toward older messages.
        linearLayoutManager.setReverseLayout(true);

        listMessage.setLayoutManager(linearLayoutManager);

        deletedMessages = view.findViewById(R.id.deletedMessageButton);
        deletedButtonMessage = view.findViewById(R.id.deletedButtonMessage);
        // Confirms the pending deletion. Each flagged message is changed locally, its ID
        // collected, and one messageDelete is sent for the whole set. For example, flagged
        // messages with IDs 17 and 20 give messageIDs [17,20]. The local placeholder is applied
        // before sending, so it stays even if chat.wp is null; selection mode is left only when
        // the send is attempted.
        deletedButtonMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                JSONObject user = new JSONObject();
                JSONArray arrayIDS = new JSONArray();
                try {
                    user.put("cmd", "messageDelete");
                    for (int i = 0; i < messages.size(); i++) {

                        try {
                            // Messages that were never toggled have no "deleted" key, so
                            // getBoolean throws. The per-item catch skips such a message and lets
                            // the loop continue with the next one.
                            if (messages.get(i).msg.getBoolean("deleted") == true) {

                                arrayIDS.put(messages.get(i).msg.getInt("ID"));
                                messages.get(i).msg.put("type", "message");
                                messages.get(i).msg.put("message", "Сообщение удалено");
                                messages.get(i).msg.put("deleted", false);
                                adapterMess.notifyItemChanged(i);


                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }


                    }

                    // The request carries userID and messageIDs but no groupID. The server's
                    // messageDelete frame is handled in onMessageSocket by ID alone.
                    user.put("data", new JSONObject()
                            .put("userID", myId)
                            .put("messageIDs", arrayIDS));
                    if (chat.wp != null) {
                        chat.wp.send(user.toString());
                        selectDeleted = false;
                        deletedMessages.setVisibility(View.GONE);
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        cancelDeleted = view.findViewById(R.id.cancelDeleted);
        // Leaves selection mode without deleting anything. It writes "deleted": false into every
        // message, so afterwards all of them carry the key.
        cancelDeleted.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                selectDeleted = false;
                deletedMessages.setVisibility(View.GONE);
                for (int i = 0; i < messages.size(); i++) {
                    try {
                        messages.get(i).msg.put("deleted", false);
                        adapterMess.notifyItemChanged(i);

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);

                }
            }
        });


        // Taps only matter in selection mode, and only on the user's own ("out") messages, whose
        // "deleted" flag is flipped. A message with no flag yet lands in the inner catch and is
        // marked true, so the first tap selects it.
        listMessage.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listMessage, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View clickedView, int position) {
                if (selectDeleted == true) {
                    try {
                        if (messages.get(position).msg.getString("inOut").equals("out")) {
                            try {
                                if (messages.get(position).msg.getBoolean("deleted") == true) {

                                    messages.get(position).msg.put("deleted", false);
                                    adapterMess.notifyItemChanged(position);

                                } else {
                                    messages.get(position).msg.put("deleted", true);
                                    adapterMess.notifyItemChanged(position);
                                }
                            } catch (Exception exception) {
                                messages.get(position).msg.put("deleted", true);
                                adapterMess.notifyItemChanged(position);
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLongClick(final View clickedView, final int position) {

                Vibration vibration = new Vibration();
                vibration.vibro(getContext(), 50);
                try {
                    if (messages.get(position).msg.getString("inOut").equals("out")) {
                        QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(), R.color.indigo, null));
                        QuickAction.setDefaultTextColor(Color.BLACK);

                        ActionItem forwardItem = new ActionItem(1, "Переслать");

                        ActionItem deleteItem = new ActionItem(2, "Удалить");

                        QuickAction mQuickAction = new QuickAction(getContext(), 0);
                        mQuickAction.setColorRes(R.color.indigo);
                        mQuickAction.setTextColorRes(R.color.white);


                        mQuickAction.addActionItem(forwardItem, deleteItem);

                        mQuickAction.setTextColor(Color.YELLOW);

                        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                            @Override
                            public void onItemClick(ActionItem item) {

                                // Delete does not send anything yet. It flags this message, enters
                                // selection mode and shows the bar, whose confirm button sends
                                // messageDelete for every flagged message.
                                if (item.getActionId() == 2) {

                                    try {
                                        messages.get(position).msg.put("deleted", true);
                                        selectDeleted = true;
                                        deletedMessages.setVisibility(View.VISIBLE);
                                        adapterMess.notifyItemChanged(position);

                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    // Forwarding passes the whole message JSON to
                                    // selectContactsActivity and starts it from the activity with
                                    // request code 25. onActivityResult below handles that code by
                                    // rebuilding a tagged message per selected recipient.
                                    Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                                    intent.putExtra("message", messages.get(position).msg.toString());
                                    getActivity().startActivityForResult(intent, 25);
                                }
                            }
                        });
                        mQuickAction.show(clickedView);
                    } else {
                        QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(), R.color.indigo, null));
                        QuickAction.setDefaultTextColor(Color.BLACK);
                        ActionItem forwardItem = new ActionItem(1, "Переслать");

                        ActionItem replyItem = new ActionItem(2, "Ответить");


                        final QuickAction mQuickAction = new QuickAction(getContext(), 0);
                        mQuickAction.setColorRes(R.color.indigo);
                        mQuickAction.setTextColorRes(R.color.white);

                        mQuickAction.addActionItem(forwardItem, replyItem);
                        mQuickAction.setTextColor(Color.YELLOW);
                        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                            @Override
                            public void onItemClick(ActionItem item) {

                                if (item.getActionId() == 2) {

                                    try {
                                        String messageFromNewMessage = messages.get(position).msg.getString("type");

                                        // Builds a plain-text quote prefix from the message type.
                                        // For example, an image gives "Ответ на 'Картинка': " and
                                        // a text "hi" gives "Ответ на 'hi': ". An unknown type
                                        // falls back to the message text. No message ID is
                                        // attached, so the reply is sent later as ordinary text.
                                        messageFromNewMessage = "Ответ на '" + (messageFromNewMessage.equals("message") ? messages.get(position).msg.getString("message")
                                                : messageFromNewMessage.equals("image") ? "Картинка"
                                                : messageFromNewMessage.equals("media") ? "Видео"
                                                : messageFromNewMessage.equals("money") ? "Деньги"
                                                : messageFromNewMessage.equals("sticker") ? "Стикер"
                                                : messageFromNewMessage.equals("audio") ? "Аудио"
                                                : messageFromNewMessage.equals("geopoint") ? "Геолокация"
                                                : messageFromNewMessage.equals("contact") ? "Контакт"
                                                : messageFromNewMessage.equals("doc") ? "Документ"
                                                : messageFromNewMessage.equals("excel") ? "Таблица"
                                                : messageFromNewMessage.equals("pdf") ? "PDF"
                                                : messageFromNewMessage.equals("txt") ? "Текстовый файл"
                                                : messages.get(position).msg.getString("message")) + "': ";
                                        messageInput.setText(messageFromNewMessage);
                                        messageInput.setFocusableInTouchMode(true);
                                        messageInput.requestFocus();

                                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The input is made focusable and focused first, since
                                        // showSoftInput only opens the keyboard for the view that
                                        // holds focus.
                                        imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                                    intent.putExtra("message", messages.get(position).msg.toString());
                                    getActivity().startActivityForResult(intent, 25);
                                }
                            }
                        });
                        mQuickAction.show(clickedView);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }


            }
        }));

        // Pages older messages once the last laid-out item reaches the end of the adapter, which
        // with the reversed layout is the top of the screen. For example, with 25 items, 10
        // children and first visible 15, 10+15 ≥ 25, so page countPages is requested if PAGE_SIZE
        // ≤ 25 and no load is pending.
        listMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out, and this
                    // check keeps an empty list from triggering a request.
                    if (firstVisibleItemPosition >= 0) {
                        // totalItemCount >= PAGE_SIZE and messages.size() >= 25 together stop
                        // paging while the first page is shorter than a full page of 25.
                        if (totalItemCount >= PAGE_SIZE) {
                            if (!loadingMessage) {
                                if (messages.size() >= 25) {
                                    // Set before sending so that further scroll events, which
                                    // arrive many times per gesture, cannot send the same page
                                    // again before its getMessage frame clears the flag.
                                    loadingMessage = true;
                                    JSONObject user = new JSONObject();
                                    try {
                                        user.put("cmd", "getMessage");
                                        user.put("data", new JSONObject()
                                                .put("userID", myId)
                                                .put("groupID", getUserId)
                                                .put("page", countPages)
                                        );
                                        if (chat.wp != null) {
                                            chat.wp.send(user.toString());
                                        }
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                    }
                }
            }
        });


        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // enabling action bar app icon and behaving it as toggle button
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This transaction is begun here, but the click handlers and menu items begin their own
        // fresh transaction before committing.
        fTrans = getActivity().getSupportFragmentManager().beginTransaction();

        // The arguments must carry "id" as a decimal integer string. onMessageSocket compares it
        // with Integer.parseInt, and a NumberFormatException there is not among the exceptions
        // that handler catches.
        getUserName = getArguments().getString("name");
        getUserPhone = getArguments().getString("phone");
        getUserId = getArguments().getString("id");
        avatar = getArguments().getString("avatar");

        // myId comes from the "UserInfo" JSON in preferences. If the key is absent or lacks "ID",
        // the exception is logged and myId stays null for every request built afterwards.
        try {
            JSONObject user = new JSONObject(sPref.getString("UserInfo", ""));
            myId = user.getString("ID");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }


        messageInput = view.findViewById(R.id.messageInput);
        // Multi-line input limited to five visible lines; longer text scrolls inside the field.
        messageInput.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setSingleLine(false);
        messageInput.setMaxLines(5);
        // Any focus change, gained or lost, closes the attachment panel. After 600 ms a Handler on
        // this thread asks the list to scroll.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                selectedTypeMessage.setVisibility(View.GONE);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listMessage.scrollTo(0, listMessage.getBottom());
                    }
                }, 600);
            }
        });
        // Tapping the field closes an open emoji popup, so the system keyboard and the emoji panel
        // are not both shown.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiPopup.isShowing()) {
                    emojiPopup.toggle();
                }
                selectedTypeMessage.setVisibility(View.GONE);
            }
        });

        // Swaps the send button with the record and camera buttons. Any non-empty text, even a
        // single space, shows send; clearing the field, which the sendMessage echo does, brings
        // the record and camera buttons back.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (messageInput.getText().toString().length() > 0) {
                    btn_send.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);

                } else {
                    btn_send.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        smileClicked = view.findViewById(R.id.smileClicked);
        // The smile button opens or closes the emoji popup built later in this method. It can only
        // be pressed after openWindow has finished, by which time emojiPopup is set.
        smileClicked.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emojiPopup.toggle();
                selectedTypeMessage.setVisibility(View.GONE);
            }
        });

        // Returning false leaves the touch unconsumed, so the list still scrolls and item clicks
        // still reach RecyclerTouchListener; the listener only closes the attachment panel.
        listMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectedTypeMessage.setVisibility(View.GONE);
                return false;
            }
        });


        // The activity's bottom navigation is hidden while the chat is shown. onResume hides it
        // again, and onStop, onDestroyView and onDestroy bring it back.
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.GONE);
        navView.setAlpha(1.0f);
        navView.animate().alpha(0.0f).setDuration(300).start();

        // Tapping the toolbar opens userInfoChat for this group, with type "group". It replaces
        // fr_place under the tag "groupInfo" and is added to the back stack, so Back returns here.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("phone", getUserPhone);
                bundle.putString("name", getUserName);
                bundle.putString("avatar", avatar);
                bundle.putString("id", getUserId);
                bundle.putString("type", "group");
                Fragment mFragment = new userInfoChat();
                mFragment.setArguments(bundle);
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, mFragment, "groupInfo").addToBackStack(null).commit();
            }
        });

        // The Up arrow first hides the keyboard and then pops the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = getActivity().getCurrentFocus();
                // When nothing holds focus, a new unattached View is used so that
                // hideSoftInputFromWindow still has a view to ask for a window token.
                if (currentFocus == null) {
                    currentFocus = new View(getContext());
                }
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        rootView = view.findViewById(R.id.activityRoot);
        // The popup is attached to the root layout and types into messageInput. smileClicked
        // toggles it, and a tap on the input closes it.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(messageInput);

        // Runs on every layout pass of the root, including those caused by the keyboard or emoji
        // panel opening, and each time asks the list to scroll.
        view.findViewById(R.id.activityRoot).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listMessage.scrollTo(0, listMessage.getBottom());
            }
        });


        btn_send = view.findViewById(R.id.btn_send);
        RecordView recordView = view.findViewById(R.id.record_view);
        recordButton = view.findViewById(R.id.record_button);

        // The RecordButton passes its press, slide and release gestures to the RecordView, which
        // reports them through the OnRecordListener set below.
        recordButton.setRecordView(recordView);

        linearLayout3 = view.findViewById(R.id.linearLayout3);
        audioPlayerViwe = view.findViewById(R.id.audioPlayerViwe);
        audio_player = view.findViewById(R.id.audio_player);

        // Starts a voice note on press. The keyboard is hidden first; getCurrentFocus can be null,
        // and the inner catch absorbs that. Without RECORD_AUDIO permission the permission is
        // requested with code 122 and nothing is recorded, so the user has to press again after
        // granting it.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Start Recording..
                selectedTypeMessage.setVisibility(View.GONE);
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 122);
                } else {
                    // Hides smile, camera and attach so the RecordView's slide-to-cancel area has
                    // the row to itself. A 200 ms vibration marks the start.
                    if (startRecord == false) {
                        smileClicked.setVisibility(View.GONE);
                        cameraButton.setVisibility(View.GONE);
                        buttonSelectTypeMessageAdd.setVisibility(View.GONE);


                        messageInput.setHint("");

                        Vibration vibration = new Vibration();
                        vibration.vibro(getContext(), 200);

                        // Every recording goes to the same file in the external cache, so each new
                        // recording overwrites the previous one. onFinish and the send button read
                        // that same fixed path.
                        String myFilePath = getActivity().getExternalCacheDir().getAbsolutePath();
                        String outputFile = myFilePath + "/audiorecordtest.3gp";

                        recorder = new MediaRecorder();
                        // Mono AAC at 44.1 kHz and 192 kbit/s in an MPEG_4 container, captured
                        // from the CAMCORDER source. The setters run in the order MediaRecorder
                        // requires: source, output format, output file, encoder, then prepare.
                        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setOutputFile(outputFile);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        recorder.setAudioChannels(1);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setAudioEncodingBitRate(192000);

                        try {
                            // If prepare fails the recorder is released and nothing is recorded.
                            recorder.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            recorder.release();
                            recorder = null;
                            return;
                        }

                        recorder.start();
                        // startRecord is set only after start succeeds. A failed prepare returns
                        // early with the flag still false, so the next press tries again.
                        startRecord = true;
                    }
                }
            }

            @Override
            public void onCancel() {
                // Here and in onLessThanSecond a started recorder is stopped and released. With none
                // started, for example when the permission was just requested, there is nothing to
                // stop.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
                startRecord = false;
                smileClicked.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.VISIBLE);
                buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                messageInput.setHint("Сообщение");
            }

            @Override
            public void onFinish(long recordTime) {
                if (recorder != null) {
                    recorder.stop();
                    recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                    recorder.release(); // Now the object cannot be reused
                    startRecord = false;
                    smileClicked.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.VISIBLE);
                    buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                    audioPlayerViwe.setVisibility(View.VISIBLE);
                    linearLayout3.setVisibility(View.GONE);
                    messageInput.setHint("Сообщение");
                    String recordfile = getActivity().getExternalCacheDir().getAbsolutePath();

                    audio_player.setAudioTarget(recordfile+"/audiorecordtest.3gp");
                    // The upload posts customerID, unique and the file as a multipart form. A
                    // successful reply whose "success" is true becomes a sendMessage of "[AUDIO]"
                    // + mediaURL + fileName + "[/AUDIO]". For example, mediaURL "m/" and fileName
                    // "f.3gp" give "[AUDIO]m/f.3gp[/AUDIO]".
                    buttonSendedAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendAudioProgress.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(getActivity().getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp");
                            File file = new File(uri.getPath());
                            // If the cached file has gone, only a toast is shown and the progress
                            // indicator is hidden; nothing is sent.
                            if (file.exists()) {
                                final String mimeType = URLConnection.guessContentTypeFromName(file.getName());

                                // customerId is re-read from the stored "UserInfo" on every send
                                // instead of using myId. A missing or malformed entry leaves it
                                // null.
                                String customerId = null;
                                try {
                                    JSONObject user = new JSONObject(loadText2("UserInfo"));
                                    customerId = user.getString("ID");
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                MediaType mediaType = MediaType.get(mimeType);
                                MultipartBody body = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("customerID", customerId)
                                        .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                        .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                        .build();

                                Request request = new Request.Builder()
                                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                        .url(new configApp(getActivity()).returnDomain() + "upload")
                                        .post(body)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        e.printStackTrace();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendAudioProgress.setVisibility(View.GONE);
                                                Toast.makeText(getContext(), "Не удалось загрузить файл!" + e.toString(), Toast.LENGTH_LONG).show();

                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        // The body is read once, on OkHttp's thread, into reply,
                                        // because a response body can be consumed only once. The
                                        // posted Runnables then parse that string on the main
                                        // thread.
                                        final String reply = response.body().string();
                                        if (response.isSuccessful()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {


                                                    sendAudioProgress.setVisibility(View.GONE);
                                                    audioPlayerViwe.setVisibility(View.GONE);
                                                    linearLayout3.setVisibility(View.VISIBLE);
                                                    try {
                                                        JSONObject json = new JSONObject(
                                                                reply);
                                                        // The HTTP status is checked separately from
                                                        // "success". A 200 reply with success false shows
                                                        // the server's "message", or a generic toast if that
                                                        // field is missing.
                                                        if (json.getBoolean("success")) {
                                                            JSONObject user = new JSONObject();
                                                            user.put("cmd", "sendMessage");
                                                            // The preview is already hidden and the text row
                                                            // restored at this point. The list itself only
                                                            // changes when the sendMessage echo comes back
                                                            // through onMessageSocket.
                                                            user.put("data", new JSONObject()
                                                                    .put("fromID", myId)
                                                                    .put("groupID", getUserId)
                                                                    .put("message", "[AUDIO]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/AUDIO]")
                                                            );
                                                            if (chat.wp != null) {
                                                                chat.wp.send(user.toString());
                                                            }

                                                        } else {
                                                            try {
                                                                Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                            } catch (JSONException | NullPointerException e) {
                                                                Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                            }
                                                        }
                                                    } catch (JSONException | NullPointerException e) {
                                                        e.printStackTrace();

                                                    }
                                                }
                                            });

                                        } else {
                                            // Toasts must be shown on the main thread
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendAudioProgress.setVisibility(View.GONE);
                                                    try {
                                                        JSONObject json = new JSONObject(
                                                                reply);
                                                        try {
                                                            Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                        } catch (JSONException | NullPointerException e) {
                                                            Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                        }
                                                    } catch (JSONException | NullPointerException e) {
                                                        Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // The missing-file toast is posted to the main looper even though
                                // click handlers already run on it; the effect is the same as
                                // showing it directly.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(), "Файл отсутствует!", Toast.LENGTH_SHORT).show();
                                        sendAudioProgress.setVisibility(View.GONE);
                                    }
                                });

                            }
                        }
                    });


                }
                // These two steps run even when recorder was null, for example when the gesture
                // ended after a permission request. The flag is reset and the release vibration
                // plays either way.
                startRecord = false;
                Vibration vibration = new Vibration();
                vibration.vibro(getContext(), 200);
            }

            @Override
            public void onLessThanSecond() {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
                startRecord = false;
                smileClicked.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.VISIBLE);

                buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                messageInput.setHint("Сообщение");
            }
        });


        progresebleAtach = view.findViewById(R.id.progresebleAtach);
        sendAudioProgress = view.findViewById(R.id.sendAudioProgress);


        openVideoChoiser = view.findViewById(R.id.openVideoChoiser);
        // Opens FilePickerActivity for up to 10 images or videos, with camera capture allowed and
        // zero-byte files skipped. It is started from the activity with request code 123, and
        // cameraButton below opens the same configuration.
        openVideoChoiser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeMessage.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("CONFIGS", new Configurations.Builder()
                        .setCheckPermission(true)
                        .setShowImages(true)
                        .setShowVideos(true)
                        .enableImageCapture(true)
                        .enableVideoCapture(true)
                        .enableVideoCapture(true)
                        .enableImageCapture(true)
                        .setCheckPermission(true)
                        .setMaxSelection(10)
                        .setSkipZeroSizeFiles(true)
                        .build());
                getActivity().startActivityForResult(intent, 123);
            }
        });


        SendContacts = view.findViewById(R.id.SendContacts);
        // Opens selectContactsActivity with request code 553. The chosen name and phone come back
        // in onActivityResult and are sent as a [CONTACT] message.
        SendContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeMessage.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                getActivity().startActivityForResult(intent, 553);
            }
        });
        buttonSendedAudio = view.findViewById(R.id.buttonSendedAudio);

        cancelSendAudioClose = view.findViewById(R.id.cancelSendAudioClose);
        // Discards the recorded preview by hiding the player and restoring the text row. The file
        // stays in the cache until the next recording overwrites it.
        cancelSendAudioClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeMessage.setVisibility(View.GONE);
                audioPlayerViwe.setVisibility(View.GONE);
                linearLayout3.setVisibility(View.VISIBLE);
            }
        });


        gpsButton = view.findViewById(R.id.gpsButton);
        // Only the GPS provider is checked. When it is off, the user is offered the system
        // location settings and nothing is sent, so sharing needs a second press after GPS is
        // enabled.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeMessage.setVisibility(View.GONE);
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);


                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    sendGPS();

                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setMessage("На вашем устройстве отключен GPS. Хотите его включить для отправки своего местоположения?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);

                        }
                    });
                    builder.setNegativeButton("Нет", null);
                    android.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });


        // Sends the input text exactly as typed, including an empty string. The field is not
        // cleared here; the sendMessage echo in onMessageSocket clears it. If chat.wp is null or
        // the echo never arrives, the text stays in the field for another try.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                JSONObject user = new JSONObject();
                selectedTypeMessage.setVisibility(View.GONE);
                try {
                    user.put("cmd", "sendMessage");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // The two puts sit in separate try blocks, so a failure in the first still leaves
                // the second to build "data". Whatever was built is sent.
                try {
                    user.put("data", new JSONObject()
                            .put("fromID", myId)
                            .put("groupID", getUserId)
                            .put("message", messageInput.getText().toString())
                    );
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                if (chat.wp != null) {
                    chat.wp.send(user.toString());
                }

            }
        });
        selectedTypeMessage = view.findViewById(R.id.selectedTypeMessage);
        buttonSelectTypeMessageAdd = view.findViewById(R.id.buttonSelectTypeMessageAdd);
        // Toggles the attachment panel. Showing it sets alpha to 0 and fades it in over 300 ms.
        // Hiding it sets GONE at once, so the 500 ms fade-out that follows is not seen.
        buttonSelectTypeMessageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedTypeMessage.getVisibility() == View.VISIBLE) {
                    selectedTypeMessage.setVisibility(View.GONE);
                    selectedTypeMessage.setAlpha(1.0f);
                    selectedTypeMessage.animate().alpha(0.0f).setDuration(500).start();
                } else {
                    selectedTypeMessage.setVisibility(View.VISIBLE);
                    selectedTypeMessage.setAlpha(0.0f);
                    selectedTypeMessage.animate().alpha(1.0f).setDuration(300).start();

                }

            }
        });
        progressLoadImage = view.findViewById(R.id.progressLoadImage);
        cameraButton = view.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeMessage.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("CONFIGS", new Configurations.Builder()
                        .setCheckPermission(true)
                        .setShowImages(true)
                        .setShowVideos(true)
                        .enableImageCapture(true)
                        .enableVideoCapture(true)
                        .enableVideoCapture(true)
                        .enableImageCapture(true)
                        .setCheckPermission(true)
                        .setMaxSelection(10)
                        .setSkipZeroSizeFiles(true)
                        .build());
                getActivity().startActivityForResult(intent, 123);
            }
        });

        // Runs last because it fills messages and notifies adapterMess, and both must already be
        // bound to listMessage.
        loadCashMessage();
    }

    /**
     * Reads a string from the MY_PREFERENCESS store, returning "" for a missing key. It calls
     * getActivity, so it needs the fragment to be attached.
     */
    public String loadText2(String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the activity or a previous fragment, so only
        // con_menu2 is shown.
        menu.clear();
        inflater.inflate(R.menu.con_menu2, menu);
    }

    /**
     * Serializes the whole list, including the local "myId", "deleted" and "status" fields written
     * into each message, into one JSON array. It is saved under the group id as its key.
     * loadCashMessage does not read this key; it takes its array from the "array" argument.
     */
    public void cashDialog() {

        JSONArray arrayMessages = new JSONArray();
        for (int i = 0; i < messages.size(); i++) {
            arrayMessages.put(messages.get(i).msg);
        }

        saveUserInfo(getUserId, arrayMessages.toString());

    }

    /**
     * Fills the list from the "array" argument, so the screen shows something before the page-0
     * reply arrives. When the argument is missing, "" fails to parse and the list is left as it
     * is. Entries that fail to parse are skipped one by one.
     */
    public void loadCashMessage() {
        JSONArray jsonArray = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            String arrayDialogs = getArguments().getString("array", "");
            try {
                jsonArray = new JSONArray(arrayDialogs);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

        }
        if (jsonArray != null) {
            messages.clear();
            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    messages.add(new messageObject(jsonArray.getJSONObject(i)));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }


            }
            // The paging threshold becomes the cached count. For example, with 40 cached messages
            // the scroll listener waits until the adapter holds at least 40 items.
            PAGE_SIZE = messages.size();
            adapterMess.notifyDataSetChanged();
            listMessage.scrollTo(0, listMessage.getBottom());
            loadingMessage = false;
            progressBar.setVisibility(View.GONE);

        }
        // The progress bar is hidden whether or not a cached array was found.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * commit writes synchronously on the calling thread, which is the main thread for every caller
     * here. Any failure is only logged.
     */
    private void saveUserInfo(String key, String text) {
        try {
            SharedPreferences.Editor ed = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).edit();
            ed.putString(key, text);
            ed.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the group menu: con_menu1 opens a money transfer, con_menu6 wallpaper selection,
     * con_menu2 group info, and con_menu8 leaves the group. Any other item only shows a toast. The
     * super result is returned in every case, so a handled item is not reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.conMenu1) {

            // These locals shadow the fields and are read fresh from the arguments, which also
            // carry colorBack and colorText, two values this screen does not otherwise keep.
            String getUserName = getArguments().getString("name");
            String getUserPhone = getArguments().getString("phone");
            String getUserId = getArguments().getString("id");
            String backColor = getArguments().getString("colorBack");
            String textColor = getArguments().getString("colorText");
            String avatar = getArguments().getString("avatar");

            Bundle bundle = new Bundle();
            bundle.putString("phone", getUserPhone);
            bundle.putString("name", getUserName);
            bundle.putString("avatar", avatar);
            bundle.putString("colorBack", backColor);
            bundle.putString("colorText", textColor);
            bundle.putString("id", getUserId);
            bundle.putString("type", "group");

            Fragment mFragment = new summ_send_user_money();
            mFragment.setArguments(bundle);
            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.fr_place, mFragment).addToBackStack(null).commit();

        } else if (id == R.id.conMenu6) {

            // Wallpaper selection replaces this screen. The chosen index is read back from the
            // "wall" preference in onResume when the user returns.
            SelectWllpapers selectedFragment = new SelectWllpapers();
            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.fr_place, selectedFragment).addToBackStack(null).commit();

        } else if (id == R.id.conMenu2) {

            Bundle bundle = new Bundle();
            bundle.putString("phone", getUserPhone);
            bundle.putString("name", getUserName);
            bundle.putString("avatar", avatar);
            bundle.putString("id", getUserId);
            bundle.putString("type", "group");

            Fragment mFragment = new userInfoChat();
            mFragment.setArguments(bundle);
            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.fr_place, mFragment, "groupInfo").addToBackStack(null).commit();
        } else if (id == R.id.conMenu8) {

            // Leaving sends removeGroupUser with this user as both actor and target. The outcome
            // arrives as a removeGroupUser frame, which shows a toast and pops this screen while
            // it is active.
            JSONObject user = new JSONObject();

            try {
                user.put("cmd", "removeGroupUser");
                user.put("data", new JSONObject()
                        .put("userID", myId)
                        .put("groupID", getUserId)
                        .put("user", myId)
                );
                if (chat.wp != null) {
                    chat.wp.send(user.toString());
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        } else {

            Toast.makeText(getContext(), "Данный метод временно недоступен!", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Plays the bundled notification sound for a newMessage frame. MediaPlayer.create returns null
     * when it fails, and the catch absorbs the resulting exception.
     */
    public void audioPlayer() {

        try {
            final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.ios_whatsapp_message);
            mp.start();
        } catch (Exception exception) {
            exception.printStackTrace();

        }
    }


    /**
     * Entry point for every frame from the socket. It can be called on any thread; it posts to the
     * main looper because it changes views and the messages list. Each "cmd" is tested in its own
     * if, the progress bar is shown on entry and hidden on exit, and a frame that fails to parse
     * is only logged.
     */
    public void onMessageSocket(final WebSocket webSocket, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {


                progressBar.setVisibility(View.VISIBLE);


                try {
                    final JSONObject frame = new JSONObject(text);

                    if (frame.getString("cmd").equals("newMessage")) {
                        // The sound, the read mark and the cache write follow every newMessage
                        // frame. Only inserting into the list depends on the frame's groupID
                        // matching this screen.
                        audioPlayer();

                        JSONObject dataMessageSocket = frame.getJSONObject("data");
                        JSONArray arrayIDS = new JSONArray();

                        if (Integer.parseInt(getUserId) == dataMessageSocket.getInt("groupID")) {
                            String defAvatar = loadText2("defAva");
                            // The user's avatar path is prefixed with the stored "defAva" value.
                            // For example, "base/" and "u1.png" give "base/u1.png".
                            dataMessageSocket.getJSONObject("user").put("avatar", defAvatar + dataMessageSocket.getJSONObject("user").getString("avatar"));
                            // Inserted at index 0, so it appears at the bottom of the reversed
                            // list. myId is written into the message JSON, and cashDialog saves
                            // that field too.
                            messages.add(0, new messageObject(dataMessageSocket.put("myId", myId)));

                            adapterMess.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            listMessage.scrollTo(0, listMessage.getBottom());
                        }
                        // The message ID is reported back with this screen's groupID in a
                        // messageStatus request, which marks it as read.
                        arrayIDS.put(dataMessageSocket.getInt("ID"));

                        JSONObject read = new JSONObject();
                        try {
                            read.put("cmd", "messageStatus");
                            read.put("data", new JSONObject()
                                    .put("userID", myId)
                                    .put("groupID", getUserId)
                                    .put("IDs", arrayIDS)
                            );

                            // Unlike most sends there is no null check here. A null chat.wp throws
                            // a NullPointerException, which the surrounding catch logs.
                            chat.wp.send(read.toString());

                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);

                        cashDialog();

                    }

                    // Answers to getMessage requests. Without a pending older-page load the list
                    // is replaced; otherwise the page is appended. For example, 25 loaded messages
                    // plus an older page of 25 gives 50, PAGE_SIZE 50 and countPages 2. Every
                    // received ID is reported in one messageStatus request.
                    if (frame.getString("cmd").equals("getMessage")) {

                        JSONArray arrayMessages = frame.getJSONArray("data");
                        JSONArray arrayIDS = new JSONArray();

                        if (!loadingMessage) {
                            messages.clear();

                        }
                        // Each message in the page gets the same treatment as a new message:
                        // avatar prefixed with defAva, myId added, ID collected for the read mark.
                        String defavatar = loadText2("defAva");

                        for (int i = 0; i < arrayMessages.length(); i++) {

                            arrayMessages.getJSONObject(i).getJSONObject("user").put("avatar", defavatar +arrayMessages.getJSONObject(i).getJSONObject("user").getString("avatar"));
                            messages.add(new messageObject(arrayMessages.getJSONObject(i).put("myId", myId)));
                            arrayIDS.put(arrayMessages.getJSONObject(i).getInt("ID"));
                        }

                        JSONObject read = new JSONObject();

                        try {
                            read.put("cmd", "messageStatus");
                            read.put("data", new JSONObject()
                                    .put("userID", myId)
                                    .put("groupID", getUserId)
                                    .put("IDs", arrayIDS)
                            );

                            if (chat.wp != null) {
                                chat.wp.send(read.toString());
                            }

                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Raised for every getMessage frame, including the page-0 answer, so the
                        // first scroll request after onResume asks for page 1.
                        countPages = countPages + 1;

                        // For an older page the list is not scrolled, so the user stays where they
                        // were. A first load scrolls toward the newest message.
                        if (loadingMessage) {


                            loadingMessage = false;
                            PAGE_SIZE = PAGE_SIZE + 25;

                            adapterMess.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);

                        } else {

                                adapterMess.notifyDataSetChanged();
                                listMessage.scrollTo(0, listMessage.getBottom());
                                loadingMessage = false;
                                progressBar.setVisibility(View.GONE);
                        }

                        cashDialog();
                    }

                    // Echo of a message this user sent, whether text, media, location or contact.
                    // It is inserted only when no forwarded echoes are pending. It also clears the
                    // input field and sends its own read mark.
                    if (frame.getString("cmd").equals("sendMessage")) {

                        if (insertMessage == 0) {

                            JSONObject dataMessageSocket = frame.getJSONObject("data");

                            // The echo carries the sender's user object; its avatar is overwritten
                            // with this screen's "avatar" argument instead of being prefixed with
                            // defAva as incoming messages are.
                            dataMessageSocket.getJSONObject("user").put("avatar", avatar);

                            // While the group reports "online" or "print", the own message is
                            // stored with status 2, the value the online and read-mark handlers
                            // also give to every loaded message.
                            if (userStatus.equals("empty")) {
                            } else {
                                dataMessageSocket.put("status", 2);
                            }

                            messages.add(0, new messageObject(dataMessageSocket.put("myId", myId)));

                            cashDialog();
                            adapterMess.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            // The input is cleared here rather than in the send button, so text
                            // stays in the field until the server has echoed it.
                            messageInput.getText().clear();
                            listMessage.scrollTo(0, listMessage.getBottom());

                            JSONArray arrayIDS = new JSONArray();

                            arrayIDS.put(dataMessageSocket.getInt("ID"));

                            JSONObject read = new JSONObject();
                            try {
                                read.put("cmd", "messageStatus");
                                read.put("data", new JSONObject()
                                        .put("userID", myId)
                                        .put("groupID", getUserId)
                                        .put("IDs", arrayIDS)
                                );

                                chat.wp.send(read.toString());

                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A forwarded message goes to another conversation, so its echo is
                            // skipped and the pending count drops by one.
                            insertMessage = insertMessage - 1;
                        }
                    }

                    // Status changes for this group: "online" sets the subtitle and marks every
                    // loaded message with status 2, "print" shows the typing subtitle, and "empty"
                    // clears it. Any other status leaves the subtitle and userStatus as they were.
                    if (frame.getString("cmd").equals("sendStatus")) {


                        JSONObject dataMessageSocket = frame.getJSONObject("data");
                        // Status updates only apply to this screen's group; an "online" status
                        // marks every loaded message as status 2.
                        if (dataMessageSocket.getInt("groupID") == Integer.parseInt(getUserId)) {
                            if (dataMessageSocket.getString("status").equals("online")) {
                                toolbar.setSubtitle("   Онлайн");



                                for (int i = 0; i < messages.size(); i++) {
                                    messages.get(i).msg.put("status", 2);
                                    adapterMess.notifyItemChanged(i);
                                }


                                progressBar.setVisibility(View.GONE);

                                userStatus = "online";
                            } else if (dataMessageSocket.getString("status").equals("print")) {
                                toolbar.setSubtitle("   Печатает");
                                userStatus = "print";
                            } else if (dataMessageSocket.getString("status").equals("empty")) {
                                toolbar.setSubtitle("");
                                userStatus = "empty";
                            }

                        }


                    }

                    // Read marks from this group give every loaded message status 2, not only the
                    // IDs in the frame. The cache is rewritten even when the frame belongs to
                    // another group.
                    if (frame.getString("cmd").equals("messageStatus")) {

                        JSONObject dataMessageSocket = frame.getJSONObject("data");
                        // Read marks from this screen's group mark every loaded message read.
                        if (Integer.parseInt(getUserId) == dataMessageSocket.getInt("groupID")) {


                            for (int i = 0; i < messages.size(); i++) {
                                messages.get(i).msg.put("status", 2);
                                adapterMess.notifyItemChanged(i);
                            }


                            progressBar.setVisibility(View.GONE);
                        }

                        cashDialog();
                    }

                    // Deletions are matched by message ID alone, with no group check, by comparing
                    // every loaded message with every ID in the frame. For example, 50 loaded
                    // messages and 2 IDs make 100 comparisons. A match keeps its place and gets
                    // the placeholder text.
                    if (frame.getString("cmd").equals("messageDelete")) {
                        JSONObject data = frame.getJSONObject("data");
                        JSONArray dataMess = data.getJSONArray("messageIDs");
                        for (int i = 0; i < messages.size(); i++) {
                            for (int j = 0; j < dataMess.length(); j++) {
                            // getInt throws for a message with no numeric "ID". That aborts the
                            // rest of this frame through the outer catch, so later messages are
                            // not checked.
                            if (messages.get(i).msg.getInt("ID") == dataMess.getInt(j)) {
                                messages.get(i).msg.put("type", "message");
                                messages.get(i).msg.put("message", "Сообщение удалено");
                                adapterMess.notifyItemChanged(i);
                            }
                            }

                            progressBar.setVisibility(View.GONE);

                        }
                        cashDialog();
                    }
                    if (frame.getString("cmd").equals("removeGroupUser")) {
                        // A failure toast is shown only while the screen is active; after onStop
                        // neither toast appears and the back stack is left alone.
                        if (frame.getBoolean("success") && !destroy) {

                            Toast.makeText(getContext(), "Вы покинули группу", Toast.LENGTH_SHORT).show();
                            getActivity().getSupportFragmentManager().popBackStack();


                        } else if (!destroy) {
                            Toast.makeText(getContext(), "Не удалось покинуть группу", Toast.LENGTH_SHORT).show();
                        }

                    }


                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }


                progressBar.setVisibility(View.GONE);


            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();

        destroy = true;
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();
        destroy = true;
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();
        destroy = true;
        JSONObject user = new JSONObject();

        try {
            user.put("cmd", "sendStatus");
            user.put("data", new JSONObject()
                    .put("userID", myId)
                    .put("groupID", getUserId)
                    .put("status", "empty")
            );
            try{
                chat.wp.send(user.toString());
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every return to the screen reloads the action bar avatar, resets paging, asks for page 0,
     * reports "online" and applies the wallpaper chosen in preferences. super.onResume runs after
     * this work, followed by hiding the bottom navigation again.
     */
    @Override
    public void onResume() {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(icon);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            // Picasso calls this before the avatar request finishes. It puts the circular default
            // icon in the action bar first, and a successfully loaded avatar then replaces it in
            // onBitmapLoaded.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Picasso.get().load(R.drawable.ic_no_ava2).
                        resize(convertDpToPixels(40, getContext()), convertDpToPixels(40, getContext()))
                        .transform(new ContactsAdapter.CircleTransform()).centerCrop()
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(icon);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
            }
        };

        // A null or empty avatar becomes a null path, so no avatar image is fetched and the action
        // bar keeps the default icon from onPrepareLoad. Both images are resized to 40 dp square
        // and cropped to a circle by ContactsAdapter.CircleTransform.
        Picasso.get().load(avatar == null || avatar.isEmpty() ? null : avatar).resize(convertDpToPixels(40, getContext()), convertDpToPixels(40, getContext())).transform(new ContactsAdapter.CircleTransform()).centerCrop()
                .into(target);

        // Title and subtitles are prefixed with three spaces to leave a gap after the avatar icon
        // in the action bar.
        toolbar.setTitle("   " + getUserName);
        // Resetting countPages and loadingMessage makes the page-0 answer replace the cached list
        // instead of being appended to it.
        countPages = 0;
        PAGE_SIZE = 25;
        destroy = false;
        loadingMessage = false;

        JSONObject user = new JSONObject();

        try {
            user.put("cmd", "getMessage");
            user.put("data", new JSONObject()
                    .put("userID", myId)
                    .put("groupID", getUserId)
                    .put("page", countPages)
            );
            if (chat.wp != null) {
                chat.wp.send(user.toString());
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // The same JSONObject is reused, and put overwrites "cmd" and "data". The status request
        // is therefore a separate message sent after the page request.
        try {
            user.put("cmd", "sendStatus");
            user.put("data", new JSONObject()
                    .put("userID", myId)
                    .put("groupID", getUserId)
                    .put("status", "online")
            );
            if (chat.wp != null) {
                chat.wp.send(user.toString());
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // The "wall" preference holds a wallpaper index from 0 to 40. A missing key or a value
        // that fails to parse leaves thisWall at 0, which shows wp_0. A number outside 0 to 40
        // falls to the default branch and leaves the current image as it is.
        Integer thisWall = 0;
        String wall = loadText2("wall");
        try {
            if (wall != "") {
                thisWall = Integer.parseInt(wall);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (thisWall != null) {
            switch (thisWall) {
                case 0:
                    wallpaper.setImageResource(R.drawable.wp_0);
                    break;
                case 1:
                    wallpaper.setImageResource(R.drawable.wp_1);
                    break;
                case 2:
                    wallpaper.setImageResource(R.drawable.wp_2);
                    break;
                case 3:
                    wallpaper.setImageResource(R.drawable.wp_3);
                    break;
                case 4:
                    wallpaper.setImageResource(R.drawable.wp_4);
                    break;
                case 5:
                    wallpaper.setImageResource(R.drawable.wp_5);
                    break;
                case 6:
                    wallpaper.setImageResource(R.drawable.wp_6);
                    break;
                case 7:
                    wallpaper.setImageResource(R.drawable.wp_7);
                    break;
                case 8:
                    wallpaper.setImageResource(R.drawable.wp_8);
                    break;
                case 9:
                    wallpaper.setImageResource(R.drawable.wp_9);
                    break;
                case 10:
                    wallpaper.setImageResource(R.drawable.wp_10);
                    break;
                case 11:
                    wallpaper.setImageResource(R.drawable.wp_11);
                    break;
                case 12:
                    wallpaper.setImageResource(R.drawable.wp_12);
                    break;
                case 13:
                    wallpaper.setImageResource(R.drawable.wp_13);
                    break;
                case 14:
                    wallpaper.setImageResource(R.drawable.wp_14);
                    break;
                case 15:
                    wallpaper.setImageResource(R.drawable.wp_15);
                    break;
                case 16:
                    wallpaper.setImageResource(R.drawable.wp_16);
                    break;
                case 17:
                    wallpaper.setImageResource(R.drawable.wp_17);
                    break;
                case 18:
                    wallpaper.setImageResource(R.drawable.wp_18);
                    break;
                case 19:
                    wallpaper.setImageResource(R.drawable.wp_19);
                    break;
                case 20:
                    wallpaper.setImageResource(R.drawable.wp_20);
                    break;
                case 21:
                    wallpaper.setImageResource(R.drawable.wp_21);
                    break;
                case 22:
                    wallpaper.setImageResource(R.drawable.wp_22);
                    break;
                case 23:
                    wallpaper.setImageResource(R.drawable.wp_23);
                    break;
                case 24:
                    wallpaper.setImageResource(R.drawable.wp_24);
                    break;
                case 25:
                    wallpaper.setImageResource(R.drawable.wp_25);
                    break;
                case 26:
                    wallpaper.setImageResource(R.drawable.wp_26);
                    break;
                case 27:
                    wallpaper.setImageResource(R.drawable.wp_27);
                    break;
                case 28:
                    wallpaper.setImageResource(R.drawable.wp_28);
                    break;
                case 29:
                    wallpaper.setImageResource(R.drawable.wp_29);
                    break;
                case 30:
                    wallpaper.setImageResource(R.drawable.wp_30);
                    break;
                case 31:
                    wallpaper.setImageResource(R.drawable.wp_31);
                    break;
                case 32:
                    wallpaper.setImageResource(R.drawable.wp_32);
                    break;
                case 33:
                    wallpaper.setImageResource(R.drawable.wp_33);
                    break;
                case 34:
                    wallpaper.setImageResource(R.drawable.wp_34);
                    break;
                case 35:
                    wallpaper.setImageResource(R.drawable.wp_35);
                    break;
                case 36:
                    wallpaper.setImageResource(R.drawable.wp_36);
                    break;
                case 37:
                    wallpaper.setImageResource(R.drawable.wp_37);
                    break;
                case 38:
                    wallpaper.setImageResource(R.drawable.wp_38);
                    break;
                case 39:
                    wallpaper.setImageResource(R.drawable.wp_39);
                    break;
                case 40:
                    wallpaper.setImageResource(R.drawable.wp_40);
                    break;


                default:

            }
        }


        super.onResume();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.GONE);
        navView.setAlpha(1.0f);
        navView.animate().alpha(0.0f).setDuration(300).start();

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. The cursor is
     * closed in finally even when reading fails. An empty result makes moveToFirst return false,
     * and getString then throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Picasso Transformation that crops a bitmap to its centred square and draws it as an
     * anti-aliased circle. key returns the fixed string "circle", which Picasso uses to tell
     * cached transformed images apart.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Centre-square crop. For example, a 300×200 source gives size 200, x 50 and y 0, so
            // the middle 200×200 is kept.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            // createBitmap can return the source itself when the crop covers the whole image. The
            // source is recycled only when a new bitmap was made, since Picasso requires the input
            // to be recycled whenever a different bitmap is returned.
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The shader fills a circle of radius size/2 centred in the output. For size 200 that
            // is a radius of 100 at (100,100), and corners outside it stay transparent.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        /**
         * Picasso includes this key in its cache key, so every image transformed here is cached
         * apart from the untransformed version.
         */
        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * Hands a long video to trim_vidos with its file path under EXTRA_VIDEO_PATH. It is started
     * from the activity with request code 43, and the code 43 branch below uploads whatever file
     * Uri comes back.
     */
    private void startTrimActivity(Uri uri) {
        Intent intent = new Intent(getActivity(), trim_vidos.class);
        intent.putExtra(EXTRA_VIDEO_PATH, FileUtils.getPath(getActivity(), uri));
        getActivity().startActivityForResult(intent, 43);
    }

    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    /**
     * Handles results 123 (picked media), 43 (trimmed video), 553 (contact) and 25 (forward
     * targets). Only requestCode and the presence of data are tested; resultCode is not. Each
     * branch runs independently on the main looper.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // All results are handled on the main looper. A cancelled picker brings no data and sends
        // nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {


                if (requestCode == 123 && data != null) {
                    ArrayList<MediaFile> files = data.getParcelableArrayListExtra("MEDIA_FILES");
                    // Each picked file starts its own upload, and all of them share
                    // progressLoadImage. The first response to arrive hides it while later uploads
                    // may still be running.
                    for (int i = 0; i < files.size(); i++) {
                        progressLoadImage.setVisibility(View.VISIBLE);
                        File file = new File(files.get(i).getPath());
                        final int fileIndex = i;
                        // Videos longer than 300 go to trimming
                        // and are uploaded from the code 43 result; shorter ones are uploaded here.
                        if (files.get(i).getMediaType() == MediaFile.TYPE_VIDEO && files.get(i).getDuration() > 300) {
                                final Uri uri = Uri.fromFile(file);
                                if (uri != null) {
                                    startTrimActivity(uri);
                                } else
                                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();

                        } else {
                            // Each upload posts customerID, unique and the file to the upload
                            // endpoint. The reply's mediaURL and fileName are wrapped in a tag
                            // that follows the file's type. For example, mediaURL "m/" and
                            // fileName "p.jpg" for an image give "[IMG]m/p.jpg[/IMG]".
                            if (file.exists()) {
                                final String mimeType = URLConnection.guessContentTypeFromName(file.getName());

                                String customerId = null;
                                try {
                                    JSONObject user = new JSONObject(loadText2("UserInfo"));
                                    customerId = user.getString("ID");
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // guessContentTypeFromName returns null for an unknown extension.
                                // The part is then sent with no media type rather than failing on
                                // the null.
                                MediaType mediaType = mimeType == null ? null : MediaType.get(mimeType);
                                MultipartBody body = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("customerID", customerId)
                                        .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                        .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                        .build();

                                Request request = new Request.Builder()
                                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                        .url(new configApp(getActivity()).returnDomain() + "upload")
                                        .post(body)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        e.printStackTrace();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressLoadImage.setVisibility(View.GONE);


                                                Toast.makeText(getContext(), "Не удалось загрузить файл!" + e.toString(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        // As with the voice note, the body is read once here, on
                                        // OkHttp's thread, and the parsed result is used only
                                        // inside the main-looper Runnable.
                                        final String reply = response.body().string();
                                        if (response.isSuccessful()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {


                                                    progressLoadImage.setVisibility(View.GONE);
                                                    try {
                                                        JSONObject json = new JSONObject(
                                                                reply);
                                                        if (json.getBoolean("success")) {
                                                            JSONObject user = new JSONObject();
                                                            user.put("cmd", "sendMessage");
                                                            // fileIndex ties the async reply to its file, so
                                                            // each upload sends the message type of its own
                                                            // file. Types other than image and video send a command with
                                                            // no "data".
                                                            if (files.get(fileIndex).getMediaType() == MediaFile.TYPE_IMAGE) {
                                                                user.put("data", new JSONObject()
                                                                        .put("fromID", myId)
                                                                        .put("groupID", getUserId)
                                                                        .put("message", "[IMG]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/IMG]")
                                                                );
                                                            } else if (files.get(fileIndex).getMediaType() == MediaFile.TYPE_VIDEO) {
                                                                user.put("data", new JSONObject()
                                                                        .put("fromID", myId)
                                                                        .put("groupID", getUserId)
                                                                        .put("message", "[MEDIA]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/MEDIA]")
                                                                );

                                                            }

                                                            if (chat.wp != null) {
                                                                chat.wp.send(user.toString());
                                                            }

                                                        } else {
                                                            try {
                                                                Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                            } catch (JSONException | NullPointerException e) {
                                                                Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                            }
                                                        }
                                                    } catch (JSONException | NullPointerException e) {
                                                        e.printStackTrace();

                                                    }
                                                }
                                            });

                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressLoadImage.setVisibility(View.GONE);


                                                    try {
                                                        JSONObject json = new JSONObject(
                                                                reply);
                                                        try {
                                                            Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                        } catch (JSONException | NullPointerException e) {
                                                            Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                        }
                                                    } catch (JSONException | NullPointerException e) {
                                                        Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // A path that no longer exists on disk is only reported with a
                                // toast. The progress bar shown at the top of the loop is not
                                // hidden here.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }
                    }
                }

                // The trimmed video comes back as data.getData(). A null data means the trimming
                // was abandoned, and the progress bar is hidden. A successful upload is always
                // sent as [MEDIA].
                if (requestCode == 43) {
                    if (data == null) {
                        progressLoadImage.setVisibility(View.GONE);
                        return;
                    }
                    progressLoadImage.setVisibility(View.VISIBLE);
                    // The returned Uri is used through its path, so the trimmer must return a file
                    // Uri whose path names a readable file.
                    Uri uri = Uri.parse(data.getData().toString());
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        final String mimeType = URLConnection.guessContentTypeFromName(file.getName());


                        String customerId = null;
                        try {
                            JSONObject user = new JSONObject(loadText2("UserInfo"));
                            customerId = user.getString("ID");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // Unlike the 123 branch, there is no null guard on mimeType here, so the
                        // trimmed file's name must have an extension that guessContentTypeFromName
                        // recognises.
                        MediaType mediaType = MediaType.get(mimeType);
                        MultipartBody body = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("customerID", customerId)
                                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                .build();

                        Request request = new Request.Builder()
                                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                .url(new configApp(getActivity()).returnDomain() + "upload")
                                .post(body)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLoadImage.setVisibility(View.GONE);


                                        Toast.makeText(getContext(), "Не удалось загрузить файл!" + e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                final String reply = response.body().string();
                                if (response.isSuccessful()) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {


                                            progressLoadImage.setVisibility(View.GONE);
                                            try {
                                                JSONObject json = new JSONObject(
                                                        reply);
                                                if (json.getBoolean("success")) {
                                                    JSONObject user = new JSONObject();
                                                    user.put("cmd", "sendMessage");

                                                    user.put("data", new JSONObject()
                                                            .put("fromID", myId)
                                                            .put("groupID", getUserId)
                                                            .put("message", "[MEDIA]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/MEDIA]")
                                                    );


                                                    if (chat.wp != null) {
                                                        chat.wp.send(user.toString());
                                                    }

                                                } else {
                                                    try {
                                                        Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                    } catch (JSONException | NullPointerException e) {
                                                        Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                    }
                                                }
                                            } catch (JSONException | NullPointerException e) {
                                                e.printStackTrace();

                                            }
                                        }
                                    });

                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLoadImage.setVisibility(View.GONE);


                                            try {
                                                JSONObject json = new JSONObject(
                                                        reply);
                                                try {
                                                    Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();

                                                } catch (JSONException | NullPointerException e) {
                                                    Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                }
                                            } catch (JSONException | NullPointerException e) {
                                                Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }

                // One contact is wrapped in a one-element array. For example, name "A" and phone
                // "1" send [CONTACT][{"name":"A","phone":"1"}][/CONTACT].
                if (requestCode == 553 && data != null) {

                    String name = data.getStringExtra("name");
                    String phone = data.getStringExtra("phone");

                    JSONObject user = new JSONObject();
                    try {
                        user.put("cmd", "sendMessage");
                        JSONArray arrayContacts = new JSONArray();
                        arrayContacts.put(new JSONObject().put("name", name).put("phone", phone));

                        user.put("data", new JSONObject()
                                .put("fromID", myId)
                                .put("groupID", getUserId)
                                .put("message", "[CONTACT]" + arrayContacts.toString() + "[/CONTACT]")
                        );
                        if (chat.wp != null) {
                            try {
                                chat.wp.send(user.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                }
                // Forwards one message to each selected ID. The payload uses "toID" instead of
                // "groupID", so the copies go to those recipients rather than to this group. There
                // is no null check on data, so a cancelled picker throws a NullPointerException
                // that the catch logs.
                if (requestCode == 25) {

                    try {
                        JSONArray selectedId = new JSONArray(data.getStringExtra("selectedID"));
                        final JSONObject forwarded = new JSONObject(data.getStringExtra("messages"));
                        for (int i = 0; i < selectedId.length(); i++) {

                            // Rebuilds the tagged form from the stored type so that the recipient
                            // receives the same kind of message. For example, type "image" with
                            // message "m/p.jpg" becomes "[IMG]m/p.jpg[/IMG]"; plain text and
                            // unknown types are sent without tags.
                            String messageSend = forwarded.getString("type").equals("message") ? forwarded.getString("message")
                                    : forwarded.getString("type").equals("image") ? "[IMG]" + forwarded.getString("message") + "[/IMG]"
                                    : forwarded.getString("type").equals("media") ? "[MEDIA]" + forwarded.getString("message") + "[/MEDIA]"
                                    : forwarded.getString("type").equals("money") ? "[MONEY]" + forwarded.getString("message") + "[/MONEY]"
                                    : forwarded.getString("type").equals("sticker") ? "[STICKER]" + forwarded.getString("message") + "[/STICKER]"
                                    : forwarded.getString("type").equals("audio") ? "[AUDIO]" + forwarded.getString("message") + "[/AUDIO]"
                                    : forwarded.getString("type").equals("geopoint") ? "[GEOPOINT]" + forwarded.getString("message") + "[/GEOPOINT]"
                                    : forwarded.getString("type").equals("contact") ? "[CONTACT]" + forwarded.getString("message") + "[/CONTACT]"
                                    : forwarded.getString("type").equals("doc") ? "[DOC]" + forwarded.getString("message") + "[/DOC]"
                                    : forwarded.getString("type").equals("excel") ? "[EXCEL]" + forwarded.getString("message") + "[/EXCEL]"
                                    : forwarded.getString("type").equals("pdf") ? "[PDF]" + forwarded.getString("message") + "[/PDF]"
                                    : forwarded.getString("type").equals("txt") ? "[TXT]" + forwarded.getString("message") + "[/TXT]"
                                    : forwarded.getString("message");


                            JSONObject user = new JSONObject();
                            user.put("cmd", "sendMessage");
                            user.put("data", new JSONObject()
                                    .put("fromID", myId)
                                    .put("toID", selectedId.getString(i))
                                    .put("message", messageSend)
                            );
                            if (chat.wp != null) {
                                chat.wp.send(user.toString());
                                Toast.makeText(getContext(), "Отправленно", Toast.LENGTH_SHORT).show();
                                // One increment per recipient actually sent to, matching the one
                                // echo each send produces. The sendMessage handler skips that many
                                // echoes so the forwarded copies do not appear in this group's
                                // list.
                                insertMessage++;
                            }
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }
}
