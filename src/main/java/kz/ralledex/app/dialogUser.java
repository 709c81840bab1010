/*
 * Runs a one-to-one chat screen: it shows the conversation with one peer, sends text, replies,
 * forwards, contacts, locations, images, videos and voice notes, and reflects the peer's typing
 * and read state. Every server command is a JSON frame of the form {"cmd", "data"} passed to
 * chat.wp.send, and the public onMessageSocket takes incoming frame text and updates the shared
 * messages list on the main thread. Media files are first uploaded by multipart POST to the
 * configApp domain plus "upload". The URL that comes back is then sent as a tagged chat message
 * such as [IMG]…[/IMG]. onCreateView wires the views through openWindow and shows any messages
 * passed in the arguments, and onResume asks for page 0 and announces "online". onStop and
 * onDestroy announce "empty". Paging, typing status and forwarding rely on the fields
 * loadingMessage, countPages, PAGE_SIZE, status, userStatus and insertMessage, which several
 * handlers read and write.
 */
package kz.ralledex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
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
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * Fragment for a single conversation, chosen by the "id", "name", "phone" and "avatar" arguments.
 * It keeps the loaded messages in memory and writes them back to SharedPreferences through
 * cashDialog after each change from the server.
 */
public class dialogUser extends Fragment {
    /**
     * True while a getMessage request for an older page is outstanding. The scroll listener sets
     * it, and the getMessage branch of onMessageSocket clears it. That branch also reads it to
     * choose between appending the page and replacing the whole list.
     */
    public Boolean loadingMessage = false;
    /**
     * Item count that the list must reach before the scroll listener asks for another page. It is
     * static and not final, so every instance of this fragment shares it. It is reset to 25 in
     * onCreateView and onResume, set to the cached count in loadCashMessage, and grows by 25 after
     * each appended page.
     */
    private static int PAGE_SIZE = 25;
    /**
     * Views for the deletion bar: the confirm button, the bar that holds both buttons, and the
     * cancel button.
     */
    FrameLayout deletedButtonMessage, deletedMessages, cancelDeleted;
    /**
     * Selection mode for deleting. Taps toggle the "deleted" flag of outgoing messages only while
     * this is true. A long-press "delete" turns it on, and confirm or cancel turns it off.
     */
    public Boolean selectDeleted = false;
    FragmentTransaction fTrans;
    adapterForSmiles adapter;
    ProgressBar progressBar;
    RecyclerView listMessage;
    SharedPreferences sPref;
    /**
     * Composer and attachment buttons. Several listeners set up in openWindow refer to them before
     * they are assigned further down that method, which works only because those listeners fire
     * later, on user input.
     */
    ImageButton smileClicked, btn_send, cameraButton, SendContacts, buttonSelectTypeMessageAdd, openVideoChoiser, gpsButton, cancelSendAudioClose, buttonSendedAudio;
    FrameLayout selectedTypeMessage, newMessageBlock, audioPlayerViwe;
    EmojiPopup emojiPopup;
    EmojiEditText messageInput;
    Toolbar toolbar;
    messageListForUserAdapter adapterMess;
    /**
     * Conversation rows in newest-first order: new messages are inserted at index 0 and older
     * pages are appended at the end. Each row's msg JSON is changed in place for its "deleted"
     * flag, its read "status" and its "type"/"message" when a message is deleted.
     */
    ArrayList<messageObject> messages = new ArrayList<>();
    ViewGroup rootView;
    String avatar;
    RecordButton  recordButton;
    ImageView wallpaper;
    LinearLayout linearLayout3;
    AudioSenseiPlayerView audio_player;
    private AirLocation airLocation;
    ProgressBar progressLoadImage, progresebleAtach, sendAudioProgress;
    /**
     * status holds the last status this side announced, so "print", "audio" and "photo" frames are
     * not repeated; the peer's incoming status also overwrites it. userStatus is the peer's last
     * announced status; while it is not "empty", this side's own echoed messages are stored with
     * status 2. The other strings come from the fragment arguments and from the stored user
     * record.
     */
    String getUserName, myId, status = "empty", getUserPhone, getUserId, userStatus = "empty";
    /**
     * insertMessage counts forwarded messages whose "sendMessage" echoes must not be added to this
     * dialog. countPages is the index of the next history page to request.
     */
    public Integer insertMessage = 0, countPages = 0;
    /**
     * True only between a successful recorder.start() and the stop in onCancel, onFinish or
     * onLessThanSecond. Those methods use it to decide whether there is a recorder to stop and
     * release.
     */
    public Boolean startRecord = false;
    private MediaRecorder recorder = null;
    /**
     * Intent extra key that startTrimActivity uses to pass the video file path to trim_vidos.
     */
    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    /**
     * One OkHttpClient shared by every upload in this fragment: voice notes, shared images, picked
     * media and trimmed videos.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first, and progressBar is looked up before openWindow runs,
        // because openWindow makes progressBar visible in its first statement.
        View v = inflater.inflate(R.layout.fragment_dialog_user, container, false);
        PAGE_SIZE = 25;
        progressBar     =  v.findViewById(R.id.progressBar);
        loadingMessage  = false;
        wallpaper       =  v.findViewById(R.id.wallpaper);
        // openWindow assigns messageInput, progressLoadImage and the other views, so it must run
        // before the share handling below uses them.
        openWindow(v);
        // A non-null typeShare is content shared into the app, used once. "text" prefills the
        // input. Any other value is treated as a file path and uploaded as an image at once.
        String typeShare = getArguments().getString("typeShare"), dataShare = getArguments().getString("dataShare");
        if(typeShare != null) {
            // Removing the key from the argument Bundle is what limits the share to one use. If
            // the view is created again with the same arguments, typeShare reads null and nothing
            // is uploaded or prefilled a second time.
            getArguments().remove("typeShare");
            if (typeShare.equals("text")) {
                // Setting the text triggers the TextWatcher set up in openWindow, which swaps in
                // the send button and announces "print" as if the user had typed.
                messageInput.setText(dataShare);
            } else {
                loadImageInGallery(dataShare);
            }
        }
        // Without this call the host would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Converts density-independent pixels to device pixels using the display density, and the int
     * cast truncates the result. For example, 40 dp at density 2.0 gives 80 px, and at density 1.5
     * it gives 60 px.
     */
    public static int convertDpToPixels(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Asks AirLocation for a fix. On success it asks the user to confirm before sending the
     * location to the peer. On failure it shows a toast and sends nothing. The instance is kept in
     * the airLocation field.
     */
    public void sendGPS(){
         airLocation = new AirLocation(getActivity(), true, true, new AirLocation.Callbacks() {
            @Override
            public void onSuccess(Location location) {
                // The confirmation dialog is built inside onSuccess, so it appears only after a
                // fix is available. The location is captured by the Yes handler.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setMessage("Вы уверены что хотите поделится своим местоположением?");
                dialog.setCancelable(true);
                dialog.setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Builds a sendMessage frame whose text carries the coordinates
                                // between [GEOPOINT] tags, with longitude first and latitude
                                // second. For example, longitude 76.9 and latitude 43.2 become
                                // "[GEOPOINT]76.9,43.2[/GEOPOINT]".
                                JSONObject sendMessage = new JSONObject();
                                try {
                                    sendMessage.put("cmd", "sendMessage");
                                    JSONObject data = new JSONObject()
                                            .put("fromID", myId)
                                            .put("toID", getUserId)
                                            .put("message", "[GEOPOINT]"+location.getLongitude() +","+ location.getLatitude()+"[/GEOPOINT]");
                                    sendMessage.put("data", data);
                                    // With chat.wp null the location frame is dropped without any
                                    // message to the user.
                                    if (chat.wp != null) {
                                        try {
                                            chat.wp.send(sendMessage.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                dialog.setNegativeButton("Нет", null);
                dialog.create().show();
            }

            @Override
            public void onFailed(AirLocation.LocationFailedEnum locationFailedEnum) {
                // Failure only informs the user; nothing is queued or retried.
                Toast.makeText(getContext(), "Не удалось определить местоположение!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds every view and listener of the chat screen to the shared fields, sets up paging and
     * recording, and finally shows any messages passed in the arguments. The listeners read fields
     * such as btn_send, selectedTypeMessage and emojiPopup that are assigned later in this method,
     * which is fine only because none of them can fire before the method returns.
     */
    public void openWindow(View v) {
        listMessage = v.findViewById(R.id.listMessage);
        progressBar.setVisibility(View.VISIBLE);
        listMessage.setHasFixedSize(true);
        // The adapter is given the same messages list object that every handler changes, so
        // changing the list and calling a notify method is all it takes to refresh a row.
        adapterMess = new messageListForUserAdapter(getContext(), messages);
        listMessage.setAdapter(adapterMess);
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
        // A reversed layout draws index 0 at the bottom. Inserting newer messages at index 0 and
        // appending older pages at the end therefore puts the newest message at the bottom and
        // history above it.
        linearLayoutManager.setReverseLayout(true);
        listMessage.setLayoutManager(linearLayoutManager);
        deletedMessages = v.findViewById(R.id.deletedMessageButton);
        deletedButtonMessage = v.findViewById(R.id.deletedButtonMessage);
        // Confirms the deletion. Every message flagged "deleted" has its ID collected and is
        // rewritten locally as a plain "message" carrying placeholder text, with its flag cleared.
        // The IDs are then sent in one messageDelete frame.
        deletedButtonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject deletedMessge = new JSONObject();
                JSONArray messageIDs = new JSONArray();
                try {
                     deletedMessge.put("cmd", "messageDelete");
                    // The local rewrite happens inside this loop, before the chat.wp check. It
                    // therefore takes place whether or not the frame is sent.
                    for (int i = 0; i < messages.size(); i++) {
                        try {
                            // getBoolean throws when a message has never had a "deleted" key. The
                            // per-item catch skips such rows, so only rows that were flagged
                            // explicitly are deleted.
                            if (messages.get(i).msg.getBoolean("deleted")) {
                                  messageIDs.put(messages.get(i).msg.getInt("ID"));
                                  messages.get(i).msg.put("type", "message")
                                            .put("message", "Сообщение удалено").put("deleted", false);
                                 adapterMess.notifyItemChanged(i);
                                 progressBar.setVisibility(View.GONE);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                      // The frame is built even when nothing was flagged, in which case messageIDs
                      // is an empty array.
                      deletedMessge.put("data", new JSONObject().put("userID", myId).put("messageIDs", messageIDs));
                    // Selection mode ends and the bar hides only when chat.wp is non-null;
                    // otherwise the bar stays on screen.
                    if (chat.wp != null) {
                        chat.wp.send(deletedMessge.toString());
                        selectDeleted = false;
                        deletedMessages.setVisibility(View.GONE);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

       cancelDeleted =v.findViewById(R.id.cancelDeleted);
       // Cancels selection mode by writing deleted=false into every row and refreshing each one,
       // which clears any highlight the adapter draws for flagged rows.
       cancelDeleted.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                 selectDeleted = false;
               deletedMessages.setVisibility(View.GONE);
               for(int i =0; i<messages.size(); i++){
                 try {
                      messages.get(i).msg.put("deleted", false);
                      adapterMess.notifyItemChanged(i);
                  }catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                  }
                   progressBar.setVisibility(View.GONE);
               }
           }
       });

       // Tap and long-press handling for list rows, given through RecyclerTouchListener's
       // ClickListener. The position passed in indexes the messages list directly.
       listMessage.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listMessage, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Taps do nothing unless selection mode is on. Even then they affect only rows
                // whose "inOut" is "out", so incoming messages cannot be flagged.
                if(selectDeleted) {
                    try {
                        if (messages.get(position).msg.getString("inOut").equals("out")) {
                            try {
                                if (messages.get(position).msg.getBoolean("deleted")) {
                                    messages.get(position).msg.put("deleted", false);
                                    adapterMess.notifyItemChanged(position);
                                } else {
                                    messages.get(position).msg.put("deleted", true);
                                    adapterMess.notifyItemChanged(position);
                                }
                            } catch (Exception e) {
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
            public void onLongClick( View view, final int position) {
                new Vibration().vibro(getContext(),50);
                try {
                if(messages.get(position).msg.getString("inOut").equals("out")){
                    QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(), R.color.indigo, null));
                    QuickAction.setDefaultTextColor(Color.BLACK);

                    ActionItem forwardItem = new ActionItem(1, "Переслать");
                    ActionItem deleteItem  = new ActionItem(2, "Удалить");

                    final QuickAction quickAction = new QuickAction(getContext(), 0);
                    quickAction.setColorRes(R.color.indigo);
                    quickAction.setTextColorRes(R.color.white);
                    quickAction.addActionItem(forwardItem, deleteItem);
                    quickAction.setTextColor(Color.YELLOW);

                    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(ActionItem item) {
                            // Delete flags only the pressed row and turns on selection mode. The
                            // user can then tap further outgoing rows before confirming with the
                            // deletion bar.
                            if(item.getActionId() == 2) {
                                try {
                                    messages.get(position).msg.put("deleted", true);
                                    selectDeleted = true;
                                    deletedMessages.setVisibility(View.VISIBLE);
                                    adapterMess.notifyItemChanged(position);
                                    progressBar.setVisibility(View.GONE);
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                // Forwarding passes the whole message JSON to the contact picker.
                                // Request code 25 matches the forwarding branch in
                                // onActivityResult, which sends the message to each chosen
                                // recipient.
                                Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                                // прячем данные в интент
                                intent.putExtra("message", messages.get(position).msg.toString());
                                // запускаем
                                getActivity().startActivityForResult(intent, 25);
                            }
                        }
                    });
                    quickAction.show(view);
                }else{
                    QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(), R.color.indigo, null));
                    QuickAction.setDefaultTextColor(Color.BLACK);

                    ActionItem forwardItem = new ActionItem(1, "Переслать");
                    ActionItem replyItem   = new ActionItem(2, "Ответить");

                    final QuickAction quickAction = new QuickAction(getContext(), 0);
                    quickAction.setColorRes(R.color.indigo);
                    quickAction.setTextColorRes(R.color.white);
                    quickAction.addActionItem(forwardItem, replyItem);
                    quickAction.setTextColor(Color.YELLOW);

                    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(ActionItem item) {
                        if(item.getActionId() == 2) {
                            try {
                                String toTopMessageType = messages.get(position).msg.getString("type");
                                 // Picks the label quoted in the reply prefix. A text message
                                 // quotes its own text, known media types quote a fixed label, and
                                 // any unknown type falls back to the raw "message" field. For
                                 // example, a text message "hi" puts "Ответ на 'hi': " into the
                                 // input box.
                                 String quote = toTopMessageType.equals("message") ? messages.get(position).msg.getString("message") :
                                        toTopMessageType.equals("image") ? "Картинка" :
                                        toTopMessageType.equals("media") ? "Видео" :
                                        toTopMessageType.equals("money") ? "Деньги" :
                                        toTopMessageType.equals("sticker") ? "Стикер" :
                                        toTopMessageType.equals("audio") ? "Аудио" :
                                        toTopMessageType.equals("geopoint") ? "Геолокация" :
                                        toTopMessageType.equals("contact") ? "Контакт" :
                                        toTopMessageType.equals("doc") ? "Документ" :
                                        toTopMessageType.equals("excel") ? "Таблица" :
                                        toTopMessageType.equals("pdf") ? "PDF" :
                                        toTopMessageType.equals("txt") ? "Текстовый файл":
                                                messages.get(position).msg.getString("message");
                                // Replacing the input text fires the TextWatcher, so the send
                                // button appears and "print" is announced before the user types
                                // anything.
                                messageInput.setText("Ответ на '"+quote+"': ");
                                messageInput.setFocusableInTouchMode(true);
                                messageInput.requestFocus();
                                // Focus has to be requested first, because showSoftInput acts on
                                // the view that has focus.
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                            intent.putExtra("message", messages.get(position).msg.toString());
                            getActivity().startActivityForResult(intent, 25);
                        }
                        }
                    });
                    quickAction.show(view);
                }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }));

        // Loads older history when the user scrolls to the far end of the reversed list. With 25
        // items, a first visible position of 18 and 7 visible children, 18 + 7 >= 25 triggers a
        // request. It also needs the item count to be at least PAGE_SIZE, no request outstanding,
        // and at least 25 messages held. PAGE_SIZE rises by 25 per appended page, so a page
        // shorter than 25 keeps the count below the threshold and paging stops.
        listMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns -1 (NO_POSITION) when nothing is laid
                    // out, which this check excludes.
                    if (firstVisibleItem >= 0 ) {
                        if(totalItemCount >= PAGE_SIZE) {
                            if (!loadingMessage) {
                                if(messages.size() >= 25) {
                                    // loadingMessage is set before the send and even when chat.wp
                                    // is null. In that case it stays true until a getMessage reply
                                    // or onResume clears it.
                                    loadingMessage = true;
                                    JSONObject sendMessage = new JSONObject();
                                    try {
                                        // Asks for page countPages. For example, after onResume's
                                        // page 0 has arrived, countPages is 1, so the first scroll
                                        // asks for page 1. When that page is appended, countPages
                                        // becomes 2 and PAGE_SIZE becomes 50.
                                        sendMessage.put("cmd", "getMessage");
                                        JSONObject data = new JSONObject()
                                                .put("userID", myId)
                                                .put("user", getUserId)
                                                .put("page", countPages);
                                        sendMessage.put("data", data);
                                        if (chat.wp != null) {
                                            chat.wp.send(sendMessage.toString());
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

        // The same preferences file is read by loadText2 and written by saveUserInfo and
        // cashDialog.
        sPref = this.getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This transaction is never committed here. Each navigation handler below starts its own
        // transaction before committing.
        fTrans = getActivity().getSupportFragmentManager().beginTransaction();
        // Peer details come from the fragment arguments. getUserId must hold digits, because
        // onMessageSocket compares it with Integer.parseInt against the ids in incoming frames.
        getUserName     = this.getArguments().getString("name");
        getUserPhone    = this.getArguments().getString("phone");
        getUserId       = this.getArguments().getString("id");
        avatar          = this.getArguments().getString("avatar");

        // myId comes from the stored "UserInfo" JSON. It stays null when nothing is stored, and
        // later Integer.parseInt(myId) calls then throw a NumberFormatException, which their catch
        // blocks (JSONException, NullPointerException) do not catch.
        try {
             myId = new JSONObject(sPref.getString("UserInfo", "")).getString("ID");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        messageInput = v.findViewById(R.id.messageInput);
        // Allows wrapped multi-line input that grows up to five lines before it scrolls.
        messageInput.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setSingleLine(false);
        messageInput.setMaxLines(5);
        // On any focus change, gaining or losing, the attachment panel is hidden and a scroll is
        // posted 600 ms later. The delay gives the keyboard time to resize the layout.
        messageInput.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                selectedTypeMessage.setVisibility(View.GONE);
                 new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listMessage.scrollTo(0, listMessage.getBottom());
                    }
                }, 600);
            }
        });

        // A tap on the input box closes an open emoji popup by toggling it, and hides the
        // attachment panel.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(emojiPopup.isShowing()){
                    emojiPopup.toggle();
                }
                selectedTypeMessage.setVisibility(View.GONE);
            }
        });

        // Switches the composer between the send button (text present) and the record and camera
        // buttons (empty). It also tells the peer about typing. "print" is sent only when status
        // is not already "print", and status changes only after the send returns without an
        // exception, so with chat.wp null the next keystroke tries again. Going back to empty
        // sends "online" on every change that leaves the box empty.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged (Editable s) {}
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            if(messageInput.getText().toString().length() >0) {
                btn_send.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
                if(!status.equals("print")) {
                    JSONObject sendMessage = new JSONObject();
                    try {
                        sendMessage.put("cmd", "sendStatus");
                        JSONObject data = new JSONObject()
                                .put("userID", myId)
                                .put("toID", getUserId)
                                .put("status", "print");
                        sendMessage.put("data", data);
                        if (chat.wp != null) {
                            try {
                                chat.wp.send(sendMessage.toString());
                                status = "print";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                btn_send.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.VISIBLE);
                    JSONObject sendMessage = new JSONObject();
                    try {
                        // Here status becomes "online" before the send is tried, so it resets even
                        // when no frame goes out.
                        status = "online";
                        sendMessage.put("cmd", "sendStatus");
                        JSONObject data = new JSONObject()
                                .put("userID", myId)
                                .put("toID", getUserId)
                                .put("status", "online");
                        sendMessage.put("data", data);
                        if (chat.wp != null) {
                              try {
                                chat.wp.send(sendMessage.toString());
                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        smileClicked = v.findViewById(R.id.smileClicked);
        // The smiley button opens or closes the emoji keyboard and hides the attachment panel.
        smileClicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
                selectedTypeMessage.setVisibility(View.GONE);
            }
        });

        // Returning false lets the touch go on to the RecyclerView, so scrolling and the item
        // touch listener still work. The only effect here is hiding the attachment panel.
        listMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                }catch (Exception e){
                    e.printStackTrace();
                }
                selectedTypeMessage.setVisibility(View.GONE);
                return false;
            }
        });

        // The activity's bottom navigation is hidden while the chat is open. onStop, onDestroyView
        // and onDestroy bring it back with a fade-in, and onResume hides it again.
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.GONE);
        navView.setAlpha(1);
        navView.animate().alpha(0f).setDuration(300L).start();

        // The spaces leave room between the title and the avatar icon that onResume places in the
        // action bar.
        toolbar.setTitle("   "+getUserName);
        // Tapping the toolbar opens the peer's profile fragment with the same peer details and
        // type "chat". It uses the tag "chatInfo" and adds the transaction to the back stack, so
        // back returns here.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("phone", getUserPhone);
                bundle.putString("name", getUserName);
                bundle.putString("avatar", avatar);
                bundle.putString("id", getUserId);
                bundle.putString("type", "chat");
                Fragment someFragment = new userInfoChat();
                someFragment.setArguments(bundle);
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, someFragment, "chatInfo").addToBackStack(null).commit();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hideSoftInputFromWindow needs a window token. When no view has focus, a
                // temporary View is used so the call still has a view to ask.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view == null) {
                    view = new View(getContext());
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Leaves the chat by popping the back stack rather than finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rootView = v.findViewById(R.id.activityRoot);
        // The emoji popup is attached to the root layout and writes into messageInput. It must
        // exist before the smiley button or the input box is tapped, since both call into it.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(messageInput);

        // Fires on every layout pass of the root, including keyboard show and hide, and keeps
        // asking the list to scroll to its end.
        v.findViewById(R.id.activityRoot).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listMessage.scrollTo(0, listMessage.getBottom());
            }
        });

        btn_send = v.findViewById(R.id.btn_send);

        RecordView recordView = v.findViewById(R.id.record_view);
        recordButton = v.findViewById(R.id.record_button);
        // Linking the button to the RecordView lets the RecordView drive the OnRecordListener
        // below: press to start, swipe to cancel, release to finish.
        recordButton.setRecordView(recordView);

        // linearLayout3 is the normal input row and audioPlayerViwe is the voice-note preview. The
        // code shows one and hides the other when a recording finishes, is sent or is discarded.
        linearLayout3 = v.findViewById(R.id.linearLayout3);
        audioPlayerViwe = v.findViewById(R.id.audioPlayerViwe);

        audio_player = v.findViewById(R.id.audio_player);

        // Recording life cycle. onStart announces "audio" and starts MediaRecorder. onCancel and
        // onLessThanSecond stop the recording and discard it. onFinish stops it and opens a
        // preview whose send button uploads the file.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                //Start Recording..
                if(!status.equals("audio")) {
                    // "audio" is sent only once per recording state, because status is compared
                    // before sending and updated after a send that did not throw.
                    JSONObject sendMessage = new JSONObject();
                    try {
                        sendMessage.put("cmd", "sendStatus");
                        JSONObject data = new JSONObject()
                                .put("userID", myId)
                                .put("toID", getUserId)
                                .put("status", "audio");
                        sendMessage.put("data", data);
                        if (chat.wp != null) {
                            try {
                                chat.wp.send(sendMessage.toString());
                                status = "audio";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // The keyboard is hidden before recording. getCurrentFocus may be null, so the
                // inner catch keeps that from stopping the rest of onStart.
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                selectedTypeMessage.setVisibility(View.GONE);
                // Without RECORD_AUDIO this press only requests the permission with code 122 and
                // records nothing. startRecord stays false, so the later callbacks skip stop and
                // release.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 122);
                } else{
                    // Guards against a second start while a recorder is already running.
                    if(!startRecord) {
                        smileClicked.setVisibility(View.GONE);
                        cameraButton.setVisibility(View.GONE);
                        buttonSelectTypeMessageAdd.setVisibility(View.GONE);
                        messageInput.setHint("");
                        new Vibration().vibro(getContext(), 200);
                        // Every recording goes to the same fixed file in the external cache, so
                        // each new recording overwrites the previous one. onFinish and the send
                        // handler rebuild this path to play and upload it. The container is MPEG-4
                        // even though the name ends in .3gp.
                        String audioFile = getActivity().getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp";
                        recorder = new MediaRecorder();
                        // Records from the CAMCORDER source as mono AAC at 44.1 kHz and 192
                        // kbit/s.
                        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setOutputFile(audioFile);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setAudioChannels(1);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setAudioEncodingBitRate(192000);
                        // start() only follows a prepare() that worked; otherwise nothing
                        // records and startRecord stays false.
                        try {
                            recorder.prepare();
                            recorder.start();
                            startRecord = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onCancel() {
                // Only a recording that started is stopped: a hold that only asked for the
                // permission has none.
                if (startRecord) {
                    // release frees the recorder. A new MediaRecorder is created at the next
                    // onStart, so the released object is not reused.
                    recorder.stop();
                    recorder.release();
                }
                  startRecord = false;
                // Restores the composer buttons and hint that onStart hid, whether or not a
                // recording had started.
                smileClicked.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.VISIBLE);
                buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                messageInput.setHint("Сообщение");
                //On Swipe To Cancel
                JSONObject sendMessage = new JSONObject();
                try {
                    // Swipe-to-cancel announces "online" so the peer stops seeing the recording
                    // status.
                    sendMessage.put("cmd", "sendStatus");
                    JSONObject data = new JSONObject()
                            .put("userID", myId)
                            .put("toID", getUserId)
                            .put("status", "online");
                    sendMessage.put("data", data);
                    if (chat.wp != null) {
                        try {
                            chat.wp.send(sendMessage.toString());
                            status = "online";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFinish(long recordTime) {
                // Announces "online", then turns a finished recording into a preview. The input
                // row is swapped for audioPlayerViwe, the player is pointed at the recorded file,
                // and a new click listener is set on buttonSendedAudio that replaces any earlier
                // one. If startRecord is false, as after a permission request, only the vibration
                // happens.
                JSONObject sendMessage = new JSONObject();
                try {
                    sendMessage.put("cmd", "sendStatus");
                    JSONObject data = new JSONObject()
                            .put("userID", myId)
                            .put("toID", getUserId)
                            .put("status", "online");
                    sendMessage.put("data", data);
                    if (chat.wp != null) {
                        try {
                            chat.wp.send(sendMessage.toString());
                            status = "online";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                    if (startRecord) {
                        recorder.stop();
                        // reset comes between stop and release, so the recorder goes back to its
                        // idle state before it is freed.
                        recorder.reset();
                        recorder.release();
                        startRecord = false;
                        smileClicked.setVisibility(View.VISIBLE);
                        cameraButton.setVisibility(View.VISIBLE);
                        buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                        audioPlayerViwe.setVisibility(View.VISIBLE);
                        linearLayout3.setVisibility(View.GONE);
                        messageInput.setHint("Сообщение");
                        //Stop Recording..
                        audio_player.setAudioTarget(getActivity().getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp");
                        buttonSendedAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uploads the recorded file. Uri.parse on a plain path gives a Uri
                                // whose getPath is that same path, so the File points at the cache
                                // file written by the recorder.
                                sendAudioProgress.setVisibility(View.VISIBLE);
                                Uri uri = Uri.parse(getActivity().getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp");
                                File file = new File(uri.getPath());
                                if (file.exists()) {
                                    // The MIME type is guessed only from the file name's
                                    // extension.
                                    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                                    String customerId = null;
                                    try {
                                        // loadText2 returns "" when nothing is stored. The
                                        // JSONObject constructor then throws, and customerId stays
                                        // null.
                                        customerId = new JSONObject(loadText2("UserInfo")).getString("ID");
                                    } catch (JSONException | NullPointerException e) {e.printStackTrace();}
                                    MediaType mediaType = MediaType.get(mimeType);
                                    // Multipart form fields: customerID, the "unique" value from
                                    // configApp, and the file itself under the field name "file".
                                    RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                            .addFormDataPart("customerID", customerId)
                                            .addFormDataPart("unique", new configApp( getActivity()).returnUniq())
                                            .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                            .build();
                                    Request request = new Request.Builder()
                                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                            .url(new configApp( getActivity()).returnDomain() + "upload")
                                            .post(requestBody)
                                            .build();

                                    // enqueue runs the request off the main thread and calls back
                                    // on an OkHttp thread. Each callback below posts to the main
                                    // Looper before touching views or showing toasts.
                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, final IOException e) {
                                            e.printStackTrace();
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendAudioProgress.setVisibility(View.GONE);
                                                    Toast.makeText(getContext(), "Не удалось загрузить файл!"+e.toString(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResponse(Call call, final Response response) throws IOException {
                                            // The body is read once into reply before branching,
                                            // because an OkHttp response body can be consumed only
                                            // once. Both the success and the error branch then
                                            // parse that string.
                                            final String reply = response.body().string();
                                            if (response.isSuccessful()) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sendAudioProgress.setVisibility(View.GONE);
                                                        // On HTTP success the preview closes and the input
                                                        // row returns before the JSON is parsed. This
                                                        // happens even when the server reports "success":
                                                        // false.
                                                        audioPlayerViwe.setVisibility(View.GONE);
                                                        linearLayout3.setVisibility(View.VISIBLE);
                                                        JSONObject json = null;
                                                        try {
                                                            json = new JSONObject(reply);
                                                            if (json.getBoolean("success")) {
                                                                JSONObject sendMessage = new JSONObject();
                                                                try {
                                                                    sendMessage.put("cmd", "sendMessage");
                                                                    JSONObject data = new JSONObject()
                                                                            .put("fromID", myId)
                                                                            .put("toID", getUserId)
                                                                            .put("message", "[AUDIO]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/AUDIO]");
                                                                    sendMessage.put("data", data);
                                                                    if (chat.wp != null) {
                                                                        chat.wp.send(sendMessage.toString());
                                                                    }
                                                                } catch (JSONException | NullPointerException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                try {
                                                                    // When the server answers with "success": false, its
                                                                    // "message" is shown. If that key is missing, a
                                                                    // generic upload-failure toast is shown instead.
                                                                    String mess = json.getString("message");
                                                                    Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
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

                                                // For a non-2xx response the server's "message" is
                                                // shown if the body is JSON that contains it;
                                                // otherwise the generic failure toast is shown.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sendAudioProgress.setVisibility(View.GONE);
                                                        JSONObject json = null;
                                                        try {
                                                            json = new JSONObject(reply);
                                                            try {
                                                                String mess = json.getString("message");
                                                                Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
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
                                    // The file check happens on the main thread, but the toast is
                                    // still posted. Either way the upload progress spinner is
                                    // hidden.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                                            sendAudioProgress.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });

                    }

                // Cleared again after the finish handling so the next press can start a new
                // recording.
                startRecord = false;
                    new Vibration().vibro(getContext(), 200);
            }

            @Override
            public void onLessThanSecond() {
                // A press shorter than a second announces "online" and throws the recording away
                // without showing a preview.
                JSONObject sendMessage = new JSONObject();
                try {
                    sendMessage.put("cmd", "sendStatus");
                    JSONObject data = new JSONObject()
                            .put("userID", myId)
                            .put("toID", getUserId)
                            .put("status", "online");
                            sendMessage.put("data", data);
                    if (chat.wp != null) {
                        try {
                            chat.wp.send(sendMessage.toString());
                            status = "online";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // stop() is wrapped because it throws when almost nothing has been recorded; a
                // started recorder is released either way.
                try {
                 recorder.stop();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // release runs only for a recorder that actually started, so a press that only
                // requested permission does not touch the recorder.
                if (startRecord) {
                    recorder.release();
                }

                 startRecord = false;
                // Restores the same composer buttons and hint that onStart hid.
                smileClicked.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.VISIBLE);
                buttonSelectTypeMessageAdd.setVisibility(View.VISIBLE);
                messageInput.setHint("Сообщение");
            }
        });
        progresebleAtach = v.findViewById(R.id.progresebleAtach);
        sendAudioProgress = v.findViewById(R.id.sendAudioProgress);
        openVideoChoiser = v.findViewById(R.id.openVideoChoiser);
        // Gallery attach button. It announces "photo" to the peer, hides the panel and opens the
        // file picker with request code 123. The picker shows images and videos, allows capturing
        // new ones, allows up to 10 selections and skips zero-size files. onActivityResult's code
        // 123 branch resets the status to "online" and uploads the picks.
        openVideoChoiser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject sendMessage = new JSONObject();
                try {
                    sendMessage.put("cmd", "sendStatus");
                    JSONObject data = new JSONObject()
                            .put("userID", myId)
                            .put("toID", getUserId)
                            .put("status", "photo");
                    sendMessage.put("data", data);
                    if (chat.wp != null) {
                        try {
                            chat.wp.send(sendMessage.toString());
                            // status becomes "photo" only when the send did not throw, matching
                            // the handling of "print" and "audio".
                            status = "photo";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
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

        SendContacts = v.findViewById(R.id.SendContacts);
        SendContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTypeMessage.setVisibility(View.GONE);
                // The contact picker started with request code 553 returns "name" and "phone"
                // extras. onActivityResult turns them into a [CONTACT] message.
                Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                getActivity().startActivityForResult(intent, 553);
            }
        });

        buttonSendedAudio = v.findViewById(R.id.buttonSendedAudio);

        cancelSendAudioClose = v.findViewById(R.id.cancelSendAudioClose);
        // Closing the voice-note preview hides it and brings back the input row. The recorded file
        // stays in the cache until the next recording overwrites it.
        cancelSendAudioClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTypeMessage.setVisibility(View.GONE);
                audioPlayerViwe.setVisibility(View.GONE);
                linearLayout3.setVisibility(View.VISIBLE);
            }
        });

        gpsButton = v.findViewById(R.id.gpsButton);
        // If the GPS provider is on, the location flow starts at once. Otherwise the user is
        // offered the system location settings, and nothing is sent from that path.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTypeMessage.setVisibility(View.GONE);
                LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
                if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    sendGPS();
                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setMessage("На вашем устройстве отключен GPS. Хотите его включить для отправки своего местоположения?");
                    dialog.setCancelable(true);
                    dialog.setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                    dialog.setNegativeButton("Нет", null);
                    dialog.create().show();

                }

            }
        });

        // Sends the input text as a sendMessage frame. The input is not cleared here: the
        // "sendMessage" echo handled in onMessageSocket clears it and adds the row. No empty check
        // is made, because the TextWatcher shows this button only while the input has text.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject sendMessage = new JSONObject();
                selectedTypeMessage.setVisibility(View.GONE);
                try {
                    sendMessage.put("cmd", "sendMessage");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject data = new JSONObject()
                            .put("fromID", myId)
                            .put("toID", getUserId)
                            .put("message", messageInput.getText().toString());
                    sendMessage.put("data", data);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // With chat.wp null nothing is sent, and the text stays in the input box.
                if (chat.wp != null) {
                    chat.wp.send(sendMessage.toString());
                }
            }
        });

        selectedTypeMessage = v.findViewById(R.id.selectedTypeMessage);
        buttonSelectTypeMessageAdd = v.findViewById(R.id.buttonSelectTypeMessageAdd);
        // Toggles the attachment panel. Showing it fades it in from alpha 0 over 300 ms. Hiding it
        // sets GONE before the fade starts, so it disappears at once.
        buttonSelectTypeMessageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTypeMessage.getVisibility() == View.VISIBLE){
                    try {
                        selectedTypeMessage.setVisibility(View.GONE);
                        selectedTypeMessage.setAlpha( 1f );
                        selectedTypeMessage.animate().alpha( 0f ).setDuration(500L).start();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    selectedTypeMessage.setVisibility(View.VISIBLE);
                    selectedTypeMessage.setAlpha( 0.f );
                    selectedTypeMessage.animate().alpha( 1f ).setDuration(300L).start();
                }
            }
        });

        progressLoadImage = v.findViewById(R.id.progressLoadImage);
        cameraButton =  v.findViewById(R.id.cameraButton);
        // Camera button. It opens the same picker configuration with request code 123 as the
        // gallery button, but sends no "photo" status.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Runs last, once adapterMess and listMessage exist, because loadCashMessage notifies the
        // adapter and scrolls the list.
        loadCashMessage();
    }

    /**
     * Returns the stored string, or "" when the key is missing. Callers that parse the result as
     * JSON get a JSONException on "" and handle it in their own catch.
     */
    private String loadText2(String strParam) {
        SharedPreferences sPref = this.getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        return sPref.getString(strParam, "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Clearing first removes menu items added by the host or by earlier fragments, so only
        // con_menu's items show while this chat is open.
        menu.clear();
        inflater.inflate(R.menu.con_menu, menu);
    }

    /**
     * Serialises every row's msg JSON, newest first, into one JSON array string. It stores the
     * string under the peer's phone number as the key in the shared preferences file. It is called
     * after each frame that changes the list.
     */
    public void cashDialog(){
        JSONArray mess = new JSONArray();
        for(int i =0; i<messages.size(); i++){
            mess.put(messages.get(i).msg);
        }
        saveUserInfo(getUserPhone, mess.toString());
    }

    /**
     * Shows messages passed in the "array" argument (a JSON array string) before the server
     * answers. A missing or empty argument makes the JSONArray constructor throw, so nothing is
     * loaded and the progress bar stays visible until onResume hides it. A readable array replaces
     * the list, and rows that fail to parse are skipped.
     */
    public void loadCashMessage() {
        progressBar.setVisibility(View.VISIBLE);
        JSONArray messagesCash = null;
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            try {
                messagesCash = new JSONArray(arguments.getString("array", ""));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (messagesCash != null) {
            messages.clear();
            for(int i =0; i<messagesCash.length(); i++){
                 try {
                    messages.add(new messageObject(messagesCash.getJSONObject(i)));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            progressBar.setVisibility(View.GONE);
            // PAGE_SIZE takes the cached count, for example 12 for twelve cached messages.
            // onResume sets it back to 25 before the first page request.
            PAGE_SIZE = messages.size();
            adapterMess.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            listMessage.scrollTo(0, listMessage.getBottom());
            loadingMessage = false;
        }
    }

    /**
     * Writes one string to the shared preferences file. commit() writes synchronously on the
     * calling thread, which is the main thread in this file.
     */
    private void saveUserInfo(String key, String value) {
        SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * Menu handling. conMenu1 opens the money-transfer fragment with the peer's details and
     * colours, conMenu6 opens wallpaper selection, and conMenu2 opens the peer profile. Every
     * other item, including any the host adds, only shows an "unavailable" toast. The three
     * screens replace fr_place and go on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.conMenu1) {
                // These locals shadow the fields of the same name but read the same argument keys.
                // colorBack and colorText, however, exist only in the arguments.
                String getUserName =this.getArguments().getString("name");
                String getUserPhone=this.getArguments().getString("phone");
                String userId           =this.getArguments().getString("id");
                String colorBack        =this.getArguments().getString("colorBack");
                String colorText        =this.getArguments().getString("colorText");
                String newAvatar        =this.getArguments().getString("avatar");
                Bundle bundle = new Bundle();
                bundle.putString("phone", getUserPhone);
                bundle.putString("name", getUserName);
                bundle.putString("avatar", newAvatar);
                bundle.putString("colorBack", colorBack);
                bundle.putString("colorText", colorText);
                bundle.putString("id", userId);
                bundle.putString("type", "chat");
                Fragment someFragment;
                someFragment = new summ_send_user_money();
                someFragment.setArguments(bundle);
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, someFragment).addToBackStack(null).commit();
        } else if (itemId == R.id.conMenu6) {
                SelectWllpapers selectWllpapers = new SelectWllpapers();
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, selectWllpapers).addToBackStack(null).commit();
        } else if (itemId == R.id.conMenu2) {
                Bundle bundle1 = new Bundle();
                bundle1.putString("phone", getUserPhone);
                bundle1.putString("name", getUserName);
                bundle1.putString("avatar", avatar);
                bundle1.putString("id", getUserId);
                bundle1.putString("type", "chat");
                Fragment someFragment1;
                someFragment1 = new userInfoChat();
                someFragment1.setArguments(bundle1);
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, someFragment1).addToBackStack(null).commit();
        } else {
                Toast.makeText(getContext(), "Данный метод временно недоступен!", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the incoming-message sound with a new MediaPlayer on each call. MediaPlayer.create
     * returns null when it cannot prepare the resource, and the catch handles the resulting
     * exception from start.
     */
    public void audioPlayer() {
        try {
            MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.ios_whatsapp_message);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one server frame. Work is posted to the main Looper because each branch changes
     * views and the shared list. The frame is checked against each cmd in turn: newMessage,
     * getMessage, sendMessage, sendStatus, messageStatus and messageDelete. A JSONException or
     * NullPointerException in any branch stops the rest of that frame, and the error is only
     * printed.
     */
    public void onMessageSocket(WebSocket webSocket, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject frame = new JSONObject(text);
                    Log.e("BTR", text);
                    if(frame.getString("cmd").equals("newMessage")){
                        // The sound plays for every newMessage frame, including messages that the
                        // check below does not add to this dialog.
                        audioPlayer();
                        JSONObject message = frame.getJSONObject("data");
                        JSONArray IDs = new JSONArray();
                        // A message is added only when it is addressed to this user and comes from
                        // this peer. Both sides are compared as ints, so myId and getUserId must
                        // parse as numbers.
                        if(Integer.parseInt(myId) == message.getInt("toID") &&  Integer.parseInt(getUserId) == message.getJSONObject("user").getInt("id")) {
                            // The peer's avatar from the arguments and this user's id are written
                            // into the row JSON before it is wrapped in messageObject.
                            message.getJSONObject("user").put("avatar", avatar);
                            messages.add(0, new messageObject(message.put("myId", myId)));
                            adapterMess.notifyDataSetChanged();
                            listMessage.scrollTo(0, listMessage.getBottom());
                        }
                        // The ID is acknowledged with a messageStatus frame even when the message
                        // was not added above. The frame always names this dialog's peer as toID.
                        IDs.put(message.getInt("ID"));
                        JSONObject sendMessage = new JSONObject();
                        try {
                            sendMessage.put("cmd", "messageStatus");
                            JSONObject data = new JSONObject()
                                    .put("userID", myId)
                                    .put("toID", getUserId)
                                    .put("IDs", IDs);

                            sendMessage.put("data", data);
                            // There is no null check before this send. With chat.wp null, the
                            // NullPointerException is caught just below and no acknowledgement
                            // goes out.
                            chat.wp.send(sendMessage.toString());
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }

                        // The cache is written after every newMessage frame, whether or not the
                        // list changed.
                        cashDialog();
                    }
                    // A history page. The first page, requested by onResume while loadingMessage
                    // is false, replaces the list. A page the scroll listener asked for is
                    // appended at the end, which the reversed layout draws above the older rows
                    // already shown. Every received ID is acknowledged, and countPages advances by
                    // one.
                    if(frame.getString("cmd").equals("getMessage")){
                     JSONArray page = frame.getJSONArray("data");
                     JSONArray IDs = new JSONArray();
                     if(loadingMessage == false){
                       messages.clear();
                     }
                     for(int i=0; i<page.length(); i++){
                            page.getJSONObject(i).getJSONObject("user").put("avatar", avatar);
                            messages.add(new messageObject(page.getJSONObject(i).put("myId", myId)));
                            IDs.put(page.getJSONObject(i).getInt("ID"));
                            adapterMess.notifyDataSetChanged();
                        }

                        JSONObject sendMessage = new JSONObject();
                        try {
                            sendMessage.put("cmd", "messageStatus");
                            JSONObject data = new JSONObject()
                                    .put("userID", myId)
                                    .put("toID", getUserId)
                                    .put("IDs", IDs);
                            sendMessage.put("data", data);
                            chat.wp.send(sendMessage.toString());
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        countPages = countPages + 1;
                     if(loadingMessage) {
                         loadingMessage = false;
                         // Each appended page raises PAGE_SIZE by 25. For example, it goes from 25
                         // to 50 after page 1, so the next request needs 50 items in the list.
                         PAGE_SIZE = PAGE_SIZE+25;
                         adapterMess.notifyDataSetChanged();
                         progressBar.setVisibility(View.GONE);
                         listMessage.scrollTo(0, listMessage.getBottom());
                     }else{
                         adapterMess.notifyDataSetChanged();
                         progressBar.setVisibility(View.GONE);
                         listMessage.scrollTo(0, listMessage.getBottom());
                         loadingMessage = false;
                     }
                        cashDialog();
                        progressBar.setVisibility(View.GONE);
                    }
                    // Echo of a message this side sent. While insertMessage is 0, the echo becomes
                    // a new row at the bottom, the input is cleared, and its ID is acknowledged. A
                    // positive count means the echo belongs to a forward, so the echo is only
                    // counted down. For example, forwarding to three contacts sets the count to 3,
                    // and the next three echoes are skipped.
                    if(frame.getString("cmd").equals("sendMessage")){
                        if(insertMessage == 0) {
                            JSONObject message = frame.getJSONObject("data");
                            message.getJSONObject("user").put("avatar", avatar);
                            // Echoes are stored with status 2 once the peer has announced any
                            // status other than "empty". Otherwise the server's own status value
                            // is kept.
                            if(userStatus.equals("empty")) {

                            } else {
                                message.put("status", 2);
                            }
                            messages.add(0, new messageObject(message.put("myId", myId)));
                            cashDialog();
                            adapterMess.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            messageInput.getText().clear();
                            listMessage.scrollTo(0, listMessage.getBottom());
                            JSONArray IDs = new JSONArray();
                            IDs.put(message.getInt("ID"));
                            JSONObject sendMessage = new JSONObject();
                            try {
                                sendMessage.put("cmd", "messageStatus");
                                JSONObject data = new JSONObject()
                                        .put("userID", myId)
                                        .put("toID", getUserId)
                                        .put("IDs", IDs);
                                sendMessage.put("data", data);
                                chat.wp.send(sendMessage.toString());
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // echo of a forwarded message, not shown in this dialog
                            insertMessage = insertMessage - 1;
                        }
                    }
                    // Peer status updates, accepted only from this dialog's peer. "online" also
                    // sets status 2 on every row and refreshes it. Each status sets the toolbar
                    // subtitle and copies the value into both status and userStatus. Because
                    // status also guards this side's own outgoing frames, a peer's "print" makes
                    // the next local keystroke skip sending "print".
                    if(frame.getString("cmd").equals("sendStatus")){
                        JSONObject message = frame.getJSONObject("data");
                        if(message.getInt("fromID") == Integer.parseInt(getUserId)) {
                            if (message.getString("status").equals("online")) {
                                status = "online";
                                toolbar.setSubtitle("   Онлайн");
                                for (int i = 0; i < messages.size(); i++) {
                                    messages.get(i).msg.put("status", 2);
                                    adapterMess.notifyItemChanged(i);
                                }
                                progressBar.setVisibility(View.GONE);
                                userStatus = "online";
                            } else if (message.getString("status").equals("print")) {
                                status = "print";
                                toolbar.setSubtitle("Печатает");
                                userStatus = "print";
                            } else if (message.getString("status").equals("audio")) {
                                status = "audio";
                                toolbar.setSubtitle("Записывает аудио...");
                                userStatus = "audio";
                            } else if (message.getString("status").equals("photo")) {
                                status = "photo";
                                toolbar.setSubtitle("Отправляет фото");
                                userStatus = "photo";
                            } else if (message.getString("status").equals("empty")) {
                                status = "empty";
                                toolbar.setSubtitle("");
                                userStatus = "empty";
                            }
                        }
                    }
                    // A read receipt from the peer addressed to this user marks every row with
                    // status 2, whoever sent it. The cache is written whether or not the ids
                    // matched.
                    if(frame.getString("cmd").equals("messageStatus")){
                        JSONObject message = frame.getJSONObject("data");
                        if((Integer.parseInt(myId) == message.getInt("toID")) && (Integer.parseInt(getUserId) == message.getInt("fromID"))) {
                            for (int i = 0; i < messages.size(); i++) {
                                messages.get(i).msg.put("status", 2);
                                adapterMess.notifyItemChanged(i);
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                        cashDialog();
                    }
                    // Deletion from the server. Each row whose ID appears in messageIDs is
                    // rewritten as a plain message with placeholder text; the row stays in the
                    // list rather than being removed. The nested loop compares every row with
                    // every ID. A row without an "ID" key throws, and the catch at the end then
                    // stops the whole frame.
                    if(frame.getString("cmd").equals("messageDelete")){
                        JSONArray messageIDs = frame.getJSONObject("data").getJSONArray("messageIDs");
                        for(int i = 0; i<messages.size(); i++){
                            for (int j = 0; j < messageIDs.length(); j++) {
                            if(messages.get(i).msg.getInt("ID") == messageIDs.getInt(j)) {
                                messages.get(i).msg.put("type", "message")
                                        .put("message", "Сообщение удалено");
                                adapterMess.notifyItemChanged(i);
                            }
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                        cashDialog();
                    }
                }catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On stop, any audio the adapter is playing is stopped and the peer is sent "empty". The
     * bottom navigation fades back in so the rest of the app has it.
     */
    public void onStop() {
        adapterMess.stopAudio();
            JSONObject sendMessage = new JSONObject();
            try {
                sendMessage.put("cmd", "sendStatus");
                JSONObject data = new JSONObject()
                        .put("userID", myId)
                        .put("toID", getUserId)
                        .put("status", "empty");
                sendMessage.put("data", data);
                if (chat.wp != null) {
                    chat.wp.send(sendMessage.toString());
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        super.onStop();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0f);
        navView.animate().alpha(1f).setDuration(300L).start();
    }

    /**
     * When the view is destroyed, adapter audio is stopped and the bottom navigation is restored.
     * No status frame is sent here.
     */
    public void onDestroyView () {
        super.onDestroyView();
        adapterMess.stopAudio();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0f);
        navView.animate().alpha(1f).setDuration(300L).start();
    }

    /**
     * Repeats the stop-audio and navigation restore, and sends "empty" once more. The send is
     * wrapped in its own try so a failing send cannot affect destruction.
     */
    public void onDestroy() {
        super.onDestroy();
        adapterMess.stopAudio();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0f);
        navView.animate().alpha(1f).setDuration(300L).start();
        JSONObject sendMessage = new JSONObject();
        try {
             sendMessage.put("cmd", "sendStatus");
             JSONObject data = new JSONObject()
                        .put("userID", myId)
                        .put("toID", getUserId)
                        .put("status", "empty");
             sendMessage.put("data", data);
            try{
                if (chat.wp != null) {
                    chat.wp.send(sendMessage.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the fragment resumes, it puts the peer's avatar in the action bar, resets paging
     * and asks for page 0, announces "online", applies the stored wallpaper and hides the bottom
     * navigation. The page 0 reply replaces the list, because loadingMessage is false when it
     * arrives.
     */
    public void onResume() {
        // Loads the avatar as a 40 dp circle into a Target rather than an ImageView. A null or
        // empty avatar passes a null path to Picasso, which does not load an image for it. Picasso
        // calls onPrepareLoad before each load, and that callback sets the ic_no_ava2 placeholder
        // as the icon first.
        Picasso.get().load(avatar == null || avatar.isEmpty() ? null : avatar).resize(convertDpToPixels(40, getContext()), convertDpToPixels(40, getContext())).transform( new ContactsAdapter.CircleTransform() ).centerCrop().into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(d);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The placeholder is the bundled ic_no_ava2 drawable, given the same 40 dp size
                // and circular crop so both icons look alike.
                Picasso.get().load(R.drawable.ic_no_ava2).resize(convertDpToPixels(40, getContext()), convertDpToPixels(40, getContext())).transform( new ContactsAdapter.CircleTransform() ).centerCrop().into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Drawable d = new BitmapDrawable(getResources(), bitmap);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(d);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            }
        });
        // Paging state goes back to the first page whenever the screen returns, so the list is
        // reloaded from page 0 instead of continuing an earlier scroll.
        countPages = 0;
        PAGE_SIZE = 25;
        loadingMessage = false;
        JSONObject sendMessage = new JSONObject();
        Log.e("ERA77", myId+" + "+getUserId+" +"+countPages);
        try {
            sendMessage.put("cmd", "getMessage");
            JSONObject data = new JSONObject()
                    .put("userID", myId)
                    .put("user", getUserId)
                    .put("page",  countPages);
            sendMessage.put("data", data);
            if (chat.wp != null) {
                chat.wp.send(sendMessage.toString());
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        sendMessage = new JSONObject();
        try {
            sendMessage.put("cmd", "sendStatus");
            JSONObject data = new JSONObject()
                    .put("userID", myId)
                    .put("toID", getUserId)
                    .put("status", "online");
            sendMessage.put("data", data);
            if (chat.wp != null) {
                chat.wp.send(sendMessage.toString());
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // The wallpaper index is read from the "wall" preference. Values 0 to 40 select drawables
        // wp_0 to wp_40. An empty value, a number outside that range or an unparseable string
        // leaves the layout's default image.
        Integer walpaper = null;
        try {
            String numberWall=loadText2("wall");
            if(!numberWall.isEmpty()) {
                walpaper = Integer.parseInt(numberWall);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (walpaper != null) {
        switch (walpaper){
            case 0:  wallpaper.setImageResource(R.drawable.wp_0);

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
        }
        }
        // The navigation is hidden again because onStop restored it when another fragment, such as
        // the profile or wallpaper screen, covered this one.
        super.onResume();
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.GONE);
        navView.setAlpha(1);
        navView.animate().alpha(0f).setDuration(300L).start();
        try{
            progressBar.setVisibility(View.GONE);
        }catch (Exception e){
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Converts the content Uri to a file path for trim_vidos and starts it with request code 43.
     * onActivityResult's code 43 branch uploads the trimmed result as a [MEDIA] message.
     */
    private void startTrimActivity(Uri uri) {
        Intent intent = new Intent(getActivity(), trim_vidos.class);
        intent.putExtra(EXTRA_VIDEO_PATH, FileUtils.getPath(getActivity(), uri));
        getActivity().startActivityForResult(intent, 43);
    }

    /**
     * Uploads a shared file path and sends it to the peer as [IMG] whatever its actual type. The
     * path is shown in a toast first. progressLoadImage is only hidden here, in the callbacks; it
     * is never shown in this method.
     */
    public void loadImageInGallery(final String url) {
        Uri photoUri = Uri.parse(url);
        Toast.makeText(getContext(), photoUri.getPath() , Toast.LENGTH_SHORT).show();
        File file = new File(photoUri.getPath());
        // A path that does not point to an existing file skips the upload and shows a "could not
        // create file" toast.
        if (file.exists()) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            String customerId = null;
            try {
                customerId = new JSONObject(loadText2("UserInfo")).getString("ID");
            } catch (JSONException | NullPointerException e) {e.printStackTrace();}
            MediaType mediaType = MediaType.get(mimeType);
            // Uses the same form fields and endpoint as the other uploads: customerID, unique and
            // file.
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("customerID", customerId)
                    .addFormDataPart("unique", new configApp( getActivity()).returnUniq())
                    .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .url(new configApp( getActivity()).returnDomain() + "upload")
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressLoadImage.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "Не удалось загрузить файл!"+e.toString(), Toast.LENGTH_LONG).show();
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
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(reply);
                                    if (json.getBoolean("success")) {
                                        JSONObject sendMessage = new JSONObject();
                                        try {
                                            sendMessage.put("cmd", "sendMessage");
                                            JSONObject data = new JSONObject()
                                                    .put("fromID", myId)
                                                    .put("toID", getUserId)
                                                    .put("message", "[IMG]"+json.getJSONObject("result").getString("mediaURL")+json.getJSONObject("result").getString("fileName")+"[/IMG]");
                                            sendMessage.put("data", data);
                                            if (chat.wp != null) {
                                                chat.wp.send(sendMessage.toString());
                                            }
                                         }catch (JSONException | NullPointerException e) {
                                            e.printStackTrace();
                                         }
                                    } else {
                                        try {
                                            String mess = json.getString("message");
                                            Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
                                        }catch (JSONException | NullPointerException e){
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
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(reply);
                                    try {
                                        String mess = json.getString("message");
                                        Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
                                    }catch (JSONException | NullPointerException e){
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
                @Override
                public void run() {
                    Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Handles picker results. A cancelled picker brings no data and sends nothing.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Dispatches picker results by request code: 123 is gallery or camera, 43 is the trimmer,
        // 553 is a contact, and 25 is forwarding. Work is posted to the main Looper, and each
        // branch runs only when its code matches.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Code 123 first announces "online", replacing the "photo" status. This happens
                // even when the picker was cancelled.
                if(requestCode == 123) {
                    JSONObject sendMessage = new JSONObject();
                    try {
                        sendMessage.put("cmd", "sendStatus");
                        JSONObject data = new JSONObject()
                                .put("userID", myId)
                                .put("toID", getUserId)
                                .put("status", "online");
                        sendMessage.put("data", data);
                        if (chat.wp != null) {
                            try {
                                chat.wp.send(sendMessage.toString());
                                status = "online";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (data == null) {
                        return;
                    }
                    ArrayList<MediaFile> mediaFiles = data.getParcelableArrayListExtra("MEDIA_FILES");
                    // Each picked file is handled separately. Videos with a duration above 300, as
                    // MediaFile reports it, go to the trimmer and are not uploaded here. Every
                    // other file that exists is uploaded on its own. The spinner is shown for each
                    // file and hidden by whichever upload finishes first.
                    for (int i = 0; i < mediaFiles.size(); i++) {
                        progressLoadImage.setVisibility(View.VISIBLE);
                        final File file = new File(mediaFiles.get(i).getPath());
                        // videos longer than the limit go through the trimmer first
                        if(mediaFiles.get(i).getMediaType() == MediaFile.TYPE_VIDEO && mediaFiles.get(i).getDuration() > 300) {
                                Uri outputUri = Uri.fromFile(file);
                                if (outputUri != null) {
                                    startTrimActivity(outputUri);
                                } else {
                                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                                }
                        } else if (file.exists()) {
                                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                                String customerId = null;
                                try {
                                    customerId = new JSONObject(loadText2("UserInfo")).getString("ID");
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // Here a MIME type that cannot be guessed gives a null MediaType.
                                // The other upload paths pass the guessed value straight to
                                // MediaType.get.
                                MediaType mediaType = mimeType == null ? null : MediaType.get(mimeType);
                                RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                        .addFormDataPart("customerID", customerId)
                                        .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                        .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                        .build();
                                Request request = new Request.Builder()
                                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                        .url(new configApp(getActivity()).returnDomain() + "upload")
                                        .post(requestBody)
                                        .build();
                                // Copies i into a variable the callback can capture. When the
                                // reply comes back, it tells which picked file this upload belongs
                                // to.
                                int fileIndex = i;
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, final IOException e) {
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
                                                    JSONObject json = null;
                                                    try {
                                                        json = new JSONObject(reply);
                                                        if (json.getBoolean("success")) {
                                                            JSONObject sendMessage = new JSONObject();
                                                            try {
                                                                sendMessage.put("cmd", "sendMessage");
                                                                    // Images are sent in [IMG] tags and videos in
                                                                    // [MEDIA] tags. For any other media type no "data"
                                                                    // is added, and the frame goes out with only its
                                                                    // cmd.
                                                                    if (mediaFiles.get(fileIndex).getMediaType() == MediaFile.TYPE_IMAGE) {
                                                                        JSONObject data = new JSONObject()
                                                                                .put("fromID", myId)
                                                                                .put("toID", getUserId)
                                                                                .put("message", "[IMG]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/IMG]");
                                                                        sendMessage.put("data", data);
                                                                    } else if (mediaFiles.get(fileIndex).getMediaType() == MediaFile.TYPE_VIDEO) {

                                                                        JSONObject data = new JSONObject()
                                                                                .put("fromID", myId)
                                                                                .put("toID", getUserId)
                                                                                .put("message", "[MEDIA]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/MEDIA]");
                                                                        sendMessage.put("data", data);
                                                                    }
                                                                if (chat.wp != null) {
                                                                    chat.wp.send(sendMessage.toString());
                                                                }
                                                            } catch (JSONException | NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            try {
                                                                String mess = json.getString("message");
                                                                Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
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
                                                    JSONObject json = null;
                                                    try {
                                                        json = new JSONObject(reply);
                                                        try {
                                                            String mess = json.getString("message");
                                                            Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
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
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                      }
                }
                // Code 43 is the trimmer's result. A null Intent hides the spinner and returns.
                // Otherwise the file at the returned Uri's path is uploaded and sent as [MEDIA].
                if(requestCode == 43){
                    if (data == null) {
                        progressLoadImage.setVisibility(View.GONE);
                        return;
                    }
                    progressLoadImage.setVisibility(View.VISIBLE);
                    // getData is read without a null check. A result Intent without data throws
                    // here, and nothing catches it at this point.
                    Uri uri = Uri.parse(data.getData().toString());
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                        String customerId = null;
                        try {
                            customerId = new JSONObject(loadText2("UserInfo")).getString("ID");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        MediaType mediaType = MediaType.get(mimeType);
                        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("customerID", customerId)
                                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                .build();
                        Request request = new Request.Builder()
                                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                .url(new configApp(getActivity()).returnDomain() + "upload")
                                .post(requestBody)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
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
                                            JSONObject json = null;
                                            try {
                                                json = new JSONObject(reply);
                                                if (json.getBoolean("success")) {
                                                    JSONObject sendMessage = new JSONObject();
                                                    try {
                                                        sendMessage.put("cmd", "sendMessage");
                                                        JSONObject data = new JSONObject()
                                                                .put("fromID", myId)
                                                                .put("toID", getUserId)
                                                                .put("message", "[MEDIA]" + json.getJSONObject("result").getString("mediaURL") + json.getJSONObject("result").getString("fileName") + "[/MEDIA]");
                                                        sendMessage.put("data", data);
                                                        if (chat.wp != null) {
                                                            chat.wp.send(sendMessage.toString());
                                                        }
                                                    } catch (JSONException | NullPointerException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        String mess = json.getString("message");
                                                        Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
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
                                            JSONObject json = null;
                                            try {
                                                json = new JSONObject(reply);
                                                try {
                                                    String mess = json.getString("message");
                                                    Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
                                                } catch (JSONException | NullPointerException e) {
                                                    Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (JSONException | NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Sends one contact as a JSON array with a single object inside [CONTACT] tags.
                // For example, name "Ann" and phone "123" become
                // "[CONTACT][{"name":"Ann","phone":"123"}][/CONTACT]".
                if (requestCode == 553 && data != null) {
                    String select_name = data.getStringExtra("name");
                    String select_phone = data.getStringExtra("phone");
                    JSONObject sendMessage = new JSONObject();
                    try {
                        sendMessage.put("cmd", "sendMessage");
                        JSONArray array = new JSONArray().put(new JSONObject().put("name", select_name).put("phone", select_phone));
                        JSONObject data1 = new JSONObject()
                                .put("fromID", myId)
                                .put("toID", getUserId)
                                .put("message", "[CONTACT]" + array.toString() + "[/CONTACT]");
                        sendMessage.put("data", data1);
                        if (chat.wp != null) {
                            try {
                                chat.wp.send(sendMessage.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // Forwards one message to every id in the "selectedID" JSON array, rebuilding its
                // tagged text from the "messages" extra. insertMessage goes up once per frame
                // sent, so the matching echoes skip this dialog. A cancelled picker has null data,
                // which throws NullPointerException and is caught below.
                if(requestCode == 25){
                    try {
                         JSONArray selectedID = new JSONArray(data.getStringExtra("selectedID"));
                         JSONObject forwarded = new JSONObject(data.getStringExtra("messages"));
                        for(int i=0; i<selectedID.length(); i++) {
                            // Rebuilds the wire text from the stored type by wrapping the stored
                            // "message" in that type's tags. For example, type "image" with
                            // message "x.jpg" becomes "[IMG]x.jpg[/IMG]". Type "message" and any
                            // unknown type send the plain text.
                            String message = forwarded.getString("type").equals("message") ? forwarded.getString("message") :
                                    forwarded.getString("type").equals("image") ? "[IMG]" + forwarded.getString("message") + "[/IMG]" :
                                            forwarded.getString("type").equals("media") ? "[MEDIA]" + forwarded.getString("message") + "[/MEDIA]" :
                                                    forwarded.getString("type").equals("money") ? "[MONEY]" + forwarded.getString("message") + "[/MONEY]" :
                                                            forwarded.getString("type").equals("sticker") ? "[STICKER]" + forwarded.getString("message") + "[/STICKER]" :
                                                                    forwarded.getString("type").equals("audio") ? "[AUDIO]" + forwarded.getString("message") + "[/AUDIO]" :
                                                                            forwarded.getString("type").equals("geopoint") ? "[GEOPOINT]" + forwarded.getString("message") + "[/GEOPOINT]" :
                                                                                    forwarded.getString("type").equals("contact") ? "[CONTACT]" + forwarded.getString("message") + "[/CONTACT]" :
                                                                                            forwarded.getString("type").equals("doc") ? "[DOC]" + forwarded.getString("message") + "[/DOC]" :
                                                                                                    forwarded.getString("type").equals("excel") ? "[EXCEL]" + forwarded.getString("message") + "[/EXCEL]" :
                                                                                                            forwarded.getString("type").equals("pdf") ? "[PDF]" + forwarded.getString("message") + "[/PDF]" :
                                                                                                                    forwarded.getString("type").equals("txt") ? "[TXT]" + forwarded.getString("message") + "[/TXT]" :
                                                                                                                            forwarded.getString("message");
                            JSONObject sendMessage = new JSONObject();
                                       sendMessage.put("cmd", "sendMessage");
                            JSONObject data1 = new JSONObject()
                                    .put("fromID", myId)
                                    .put("toID", selectedID.getString(i))
                                    .put("message", message);
                                       sendMessage.put("data", data1);
                            // With chat.wp null no frame goes out, and neither the toast nor the
                            // count change happens.
                            if (chat.wp != null) {
                                chat.wp.send(sendMessage.toString());
                                Toast.makeText(getContext(), "Отправленно", Toast.LENGTH_SHORT).show();
                                insertMessage=insertMessage+1;
                            }
                         }
                    }catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits.
     * BigInteger(1, digest) reads the bytes as a positive number, and toString(16) drops leading
     * zeros, which the loop puts back. For example, a digest whose first byte is 0x0a gives 31 hex
     * characters, so one "0" is prepended.
     */
    public static String md5Custom(String st) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(st.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        BigInteger bigInt = new BigInteger(1, digest);
        String md5Hex = bigInt.toString(16);

        while( md5Hex.length() < 32 ){
            md5Hex = "0" + md5Hex;
        }
        return md5Hex;
    }

    /**
     * Picasso transformation that crops the centre square of a bitmap and draws it as a filled
     * circle. For a 100×60 source, size is 60, the crop starts at x 20, y 0, and the circle has
     * radius 30 at (30, 30). When Bitmap.createBitmap returns a new bitmap, the source is
     * recycled. The intermediate square is always recycled after drawing. The "circle" key becomes
     * part of Picasso's cache key for the transformed image.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
