/*
 * Feeds a RecyclerView of posts whose rows can auto-play video through the autoplay-videos
 * library, binding each MyModel's JSON fields into a shared card layout and loading further pages
 * from the server as the user scrolls. onBindViewHolder does most of the work: it reads the
 * current user ID from shared preferences, may start a paging request, then fills the card and
 * attaches click handlers for liking, the overflow menu, comments, the likers list, the
 * full-screen image and the video controls. Network calls go through one OkHttp client and
 * complete on worker threads, and each successful response is applied to the list and views by
 * posting to the main looper. The list passed in is shared with the caller and grows in place as
 * pages arrive, while countPages tracks the last page requested. CircleTransform is a separate
 * Picasso transformation that crops a bitmap to a circle.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.allattentionhere.autoplayvideos.AAH_CustomViewHolder;
import com.allattentionhere.autoplayvideos.AAH_VideoImage;
import com.allattentionhere.autoplayvideos.AAH_VideosAdapter;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.ralledex.app.R;
import kz.ralledex.app.WhatsLike;
import kz.ralledex.app.adapterForList.objected.MyModel;
import kz.ralledex.app.comments_lents;
import kz.ralledex.app.configApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a caller-owned list of MyModel posts; row type, paging and all per-row behaviour
 * are decided from that list at bind time.
 */
public class MyVideosAdapter extends AAH_VideosAdapter {

    /**
     * View types returned by getItemViewType; both produce the same layout and differ only in
     * holder class.
     */
    static private final int TYPE_VIDEO = 0;
    static private final int TYPE_TEXT = 1;
    /**
     * Last page number requested from the server, starting at 1; the first paging request sends 2.
     * It also shifts the paging threshold in onBindViewHolder one row earlier per page loaded.
     */
    public int countPages = 1;
    /**
     * Must be an Activity, because paging and like requests cast it to Activity to build
     * configApp; it also inflates popups, toasts and image viewers.
     */
    public Context ctx;
    /**
     * Same list object the caller passed in, not a copy; paging appends to it on the main thread
     * before notifyDataSetChanged.
     */
    private final List<MyModel> list;
    /**
     * Loads the card thumbnails during bind; the full-screen viewer uses Glide instead.
     */
    private final Picasso picasso;

    public MyVideosAdapter(List<MyModel> list, Picasso picasso, Context ctx) {
        this.list = list;
        this.picasso = picasso;
        this.ctx = ctx;
    }

    /**
     * Assigned in the MyViewHolder constructor, so it is only non-null once a holder has been
     * created; onBindViewHolder and loadText2 rely on that.
     */
    public SharedPreferences sPref;
    SharedPreferences sPrefed;

    /**
     * One client shared by the paging and like requests, so they share its connection pool and
     * dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();


    /**
     * Holder for a card row; it looks up every view of single_card once and reacts to the
     * library's start and pause callbacks by swapping the playback and volume icons.
     */
    public class MyViewHolder extends AAH_CustomViewHolder {
        final ImageView img_vol;
        final ImageView img_playback;
        final AAH_VideoImage videoImage;
        final TextView userName;
        final TextView summLikes;
        final TextView whatsLike;

        final TextView titleLents;
        final TextView description;
        final TextView LinkComments;
        final TextView createdDate;

        final ImageView userAva;
        final ImageView hearth;
        final ImageButton clickMenuCard;
        final ImageButton clickOpenComments;
        final FrameLayout layoutVidos;


        /**
         * Tracks whether this holder's video is muted; videoStarted sets it to true and the video
         * tap handler flips it, so the volume icon follows it.
         */
        boolean isMuted;


        /**
         * Binds every card view by ID from single_card, so both holder types expect all of these
         * IDs to exist in the inflated layout.
         */
        public MyViewHolder(final View itemView) {
            super(itemView);
            img_vol = ButterKnife.findById(itemView, R.id.img_vol);
            img_playback = ButterKnife.findById(itemView, R.id.img_playback);
            videoImage = ButterKnife.findById(itemView, R.id.vidosic);
            userName = ButterKnife.findById(itemView, R.id.userName);
            summLikes = ButterKnife.findById(itemView, R.id.summLikes);
            whatsLike = ButterKnife.findById(itemView, R.id.whatsLike);
            titleLents = ButterKnife.findById(itemView, R.id.titleLents);
            description = ButterKnife.findById(itemView, R.id.description);
            LinkComments = ButterKnife.findById(itemView, R.id.LinkComments);
            createdDate = ButterKnife.findById(itemView, R.id.createdDate);
            userAva = ButterKnife.findById(itemView, R.id.userAva);
            hearth = ButterKnife.findById(itemView, R.id.hearth);
            clickMenuCard = ButterKnife.findById(itemView, R.id.clickMenuCard);
            clickOpenComments = ButterKnife.findById(itemView, R.id.clickOpenComments);
            // Every holder reopens the same private preferences file and writes it into the
            // adapter-wide sPref field.
            sPref = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
            layoutVidos = ButterKnife.findById(itemView, R.id.layoutVidos);
        }

        /**
         * Every start of playback shows the pause icon and forces the video muted, so a video that
         * resumes after scrolling starts silent again even if the user had unmuted it.
         */
        @Override
        public void videoStarted() {
            super.videoStarted();
            img_playback.setImageResource(R.drawable.ic_pause_icon);
            muteVideo();
            img_vol.setImageResource(R.drawable.ic_soundoff);
            isMuted = true;
        }

        /**
         * Keeps the playback icon in step when the library or a comments handler pauses the video.
         */
        @Override
        public void pauseVideo() {
            super.pauseVideo();
            img_playback.setImageResource(R.drawable.ic_play_icon);
        }

    }

    /**
     * Holder for "text" rows. It uses the same single_card layout and its views, so the shared
     * binding casts it like a card; only the card fields are left unbound.
     */
    public class MyTextViewHolder extends MyViewHolder {
        public MyTextViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Both branches inflate single_card; the view type only selects MyTextViewHolder or
     * MyViewHolder, and onBindViewHolder casts either one to MyViewHolder.
     */
    @Override
    public AAH_CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TEXT) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_card, parent, false);
            return new MyTextViewHolder(itemView);
        } else { //TYPE_VIDEO
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_card, parent, false);
            return new MyViewHolder(itemView);
        }
    }

    /**
     * Writes a string into the same preferences file that sPref reads; commit writes synchronously
     * on the calling thread, here the main thread.
     */
    private void saveUserInfo(String key, String value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Runs on the main thread for every row shown. It reads the user ID, may request the next
     * page, sets the like handler for every row, and only for rows whose name does not start with
     * "text" fills the card and sets the remaining handlers.
     */
    @Override
    public void onBindViewHolder(AAH_CustomViewHolder vholder, int position) {

        // Built up from the first five likers' names and shown in whatsLike only when at least one
        // liker exists.
        String stringLikeList = "";
        String userId = null;
        try {
            // Reads the stored UserInfo JSON; if the key is missing the empty default fails to
            // parse, and if sPref is still null the call throws, and both cases leave userId null.
            JSONObject jObject = new JSONObject(sPref.getString("UserInfo", ""));
            userId = jObject.getString("ID");

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }


        // Paging threshold, list.size() - countPages - 1. With 20 rows and countPages 1 it is 18,
        // so binding row 18 requests page 2 and countPages becomes 2; if 20 more rows arrive, the
        // next threshold is 40 - 2 - 1 = 37.
        Integer CountToRequest = (list.size() - countPages) - 1;
        final MyViewHolder holder = (MyViewHolder) vholder;
        // request the next page once the list is scrolled close to its end
        if (holder.getAdapterPosition() == CountToRequest && CountToRequest > 7) {
            // Incremented before the response arrives, so rebinding the same row does not send the
            // same page twice, and a failed request is not retried for that page.
            countPages++;
            String url = new configApp((Activity) ctx).returnDomain() + "get/tapes";


            // Multipart form with the app's unique value, the customer ID from configApp and the
            // page number as text.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unique", new configApp((Activity) ctx).returnUniq())
                    .addFormDataPart("customerID", new configApp((Activity) ctx).getMyid())
                    .addFormDataPart("page", countPages + "")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(requestBody)
                    .build();

            // enqueue runs the call asynchronously, so binding continues at once and the callbacks
            // arrive later on an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx responses are ignored, so the list simply stays as it is.
                    if (!response.isSuccessful()) {
                    } else {
                        // onResponse runs on an OkHttp worker thread. The body is read here, once;
                        // the list must change and notifyDataSetChanged must run on the main
                        // looper, so all of that is posted there.
                        final String answer = response.body().string();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // The response carries a result array plus base URLs mediaURL,
                                    // frameURL and avatarURL, which are prefixed to each item's
                                    // relative media and frame paths.
                                    JSONObject jObject = new JSONObject(answer);
                                    JSONArray jArray = jObject.getJSONArray("result");
                                    for (int i = 0; i < jArray.length(); i++) {
                                        // Items of type "image" become three-argument models named
                                        // "image19"; any other type becomes a video model with the
                                        // frame URL and the name "video". put returns the same
                                        // JSONObject, so each item is passed already carrying
                                        // defAvaUrl.
                                        if (jArray.getJSONObject(i).getString("type").equals("image")) {
                                            list.add(new MyModel(
                                                    jObject.getString("mediaURL") + jArray.getJSONObject(i).getString("media"),
                                                    "image19",
                                                    jArray.getJSONObject(i).put("defAvaUrl", jObject.getString("avatarURL"))
                                            ));
                                        } else {
                                            list.add(new MyModel(
                                                    jObject.getString("mediaURL") + jArray.getJSONObject(i).getString("media"),
                                                    jObject.getString("frameURL") + jArray.getJSONObject(i).getString("frame"),
                                                    "video",
                                                    jArray.getJSONObject(i).put("defAvaUrl", jObject.getString("avatarURL"))
                                            ));
                                        }
                                    }
                                    List<String> urls = new ArrayList<>();
                                    for (MyModel current : list) {
                                        if (current.getVideo_url() != null && current.getVideo_url().contains("https")) {
                                            urls.add(current.getVideo_url());
                                        }
                                    }
                                    // Overwrites the "lenta" preference with this response, so
                                    // only the most recently loaded page is stored there.
                                    saveUserInfo("lenta", jObject.toString());

                                    // Rebinds every row after the append; because it runs after
                                    // the loop, one bad item stops the loop and skips this call,
                                    // although items already appended stay in the list.
                                    notifyDataSetChanged();
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }


        // Effectively final copy so the click listeners can capture it; it is null when no user ID
        // could be read.
        String finalUserId = userId;
        // Set for every row, text rows included. The request posts the tapped item's id, the
        // unique value and the user ID to tape/like.
        holder.hearth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = new configApp((Activity) ctx).returnDomain() + "tape/like";

                try {
                    // The model is captured when tapped, so the response updates this item's JSON
                    // even if the holder is later rebound to another position.
                    final MyModel tape = list.get(holder.getAdapterPosition());
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("tapeID", list.get(holder.getAdapterPosition()).getOb().getString("id"))
                            .addFormDataPart("unique", new configApp((Activity) ctx).returnUniq())
                            .addFormDataPart("customerID", finalUserId)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .post(requestBody)
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {

                            } else {
                                final String answer = response.body().string();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jObject = new JSONObject(answer);
                                            // The heart and the count change only after the server
                                            // confirms, and they take the server's myLike and
                                            // likesCount values. Nothing is toggled locally first.
                                            // The item's JSON keeps them for its next bind; a holder
                                            // rebound to another item meanwhile keeps its views.
                                            if (jObject.getBoolean("success")) {
                                                tape.getOb().put("myLike", jObject.getJSONObject("result").getBoolean("myLike")).put("likesCount", jObject.getJSONObject("result").get("likesCount"));
                                                if (list.indexOf(tape) != holder.getAdapterPosition()) {
                                                    return;
                                                }
                                                if (jObject.getJSONObject("result").getBoolean("myLike")) {
                                                    holder.hearth.setImageResource(R.drawable.ic_like_true);
                                                    holder.summLikes.setText(jObject.getJSONObject("result").getString("likesCount"));
                                                } else {
                                                    holder.hearth.setImageResource(R.drawable.ic_heart);
                                                    holder.summLikes.setText(jObject.getJSONObject("result").getString("likesCount"));
                                                }
                                            }
                                        } catch (JSONException | NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }


            }
        });


        // Same prefix test as getItemViewType; rows named "text" skip all card binding below, so
        // their views keep whatever a previous bind left in them.
        if (!list.get(holder.getAdapterPosition()).getName().startsWith("text")) {
            try {
                // Hands the URLs to the library's holder, which uses them for the thumbnail and
                // for auto-play.
                vholder.setImageUrl(list.get(holder.getAdapterPosition()).getImage_url());
                vholder.setVideoUrl(list.get(holder.getAdapterPosition()).getVideo_url());


                try {
                    // Sets the video frame height in pixels, 1500 for "vertical" and 600 for
                    // anything else; a missing orientation throws and leaves the params from the
                    // holder's previous bind.
                    if (list.get(holder.getAdapterPosition()).getOb().getString("orientation").equals("vertical")) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1500);
                        holder.layoutVidos.setLayoutParams(params);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);
                        holder.layoutVidos.setLayoutParams(params);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each field sits in its own try, so a missing key leaves only that view unchanged
            // instead of aborting the rest of the bind.
            try {
                holder.userName.setText("@" + list.get(holder.getAdapterPosition()).getOb().getString("name"));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            try {
                holder.summLikes.setText(list.get(holder.getAdapterPosition()).getOb().getString("likesCount"));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // at most five names are shown in the likes line
            Integer bound = 0;

            // Clamps to the likes array length. With 8 likers bound is 5, with 3 it stays 3; if
            // "likes" is missing the exception leaves bound at 0, which later hides whatsLike.
            try {
                bound = list.get(holder.getAdapterPosition()).getOb().getJSONArray("likes").length();
                if (bound > 5) {
                    bound = 5;
                } else {
                    bound = list.get(holder.getAdapterPosition()).getOb().getJSONArray("likes").length();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // Joins names with ", ". For likers A, B and C the loop produces "A, B, C"; a liker
            // without a name is skipped, but the string keeps whatever was built so far.
            for (int i = 0; i < bound; i++) {
                if (i == 0) {
                    try {
                        stringLikeList = list.get(holder.getAdapterPosition()).getOb().getJSONArray("likes").getJSONObject(i).getString("name");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        stringLikeList = stringLikeList + ", " + list.get(holder.getAdapterPosition()).getOb().getJSONArray("likes").getJSONObject(i).getString("name");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Heart icon comes from the item's stored myLike, which like responses update in
            // place, so a rebind shows the latest confirmed state.
            try {
                if (list.get(holder.getAdapterPosition()).getOb().getBoolean("myLike")) {
                    holder.hearth.setImageResource(R.drawable.ic_like_true);
                } else {
                    holder.hearth.setImageResource(R.drawable.ic_heart);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }


            // Menu items are matched by their title strings, so the titles added here and the
            // strings compared in onMenuItemClick must stay identical.
            holder.clickMenuCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(ctx, view);
                    android.view.Menu menu = popupMenu.getMenu();
                    // The first title is checked in onMenuItemClick to open comments, the second
                    // to send a like request.
                    menu.add("Коментарии");
                    menu.add("Нравится / Не нравится");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Same like request and response handling as the heart button,
                            // including capturing the model before sending.
                            if (item.getTitle().equals("Нравится / Не нравится")) {
                                String url = new configApp((Activity) ctx).returnDomain() + "tape/like";

                                try {
                                    final MyModel tape = list.get(holder.getAdapterPosition());
                                    RequestBody requestBody = new MultipartBody.Builder()
                                            .setType(MultipartBody.FORM)
                                            .addFormDataPart("tapeID", list.get(holder.getAdapterPosition()).getOb().getString("id"))
                                            .addFormDataPart("unique", new configApp((Activity) ctx).returnUniq())
                                            .addFormDataPart("customerID", finalUserId)
                                            .build();
                                    Request request = new Request.Builder()
                                            .url(url)
                                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                            .post(requestBody)
                                            .build();

                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (!response.isSuccessful()) {

                                            } else {
                                                final String answer = response.body().string();
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject jObject = new JSONObject(answer);
                                                            if (jObject.getBoolean("success")) {
                                                                tape.getOb().put("myLike", jObject.getJSONObject("result").getBoolean("myLike")).put("likesCount", jObject.getJSONObject("result").get("likesCount"));
                                                                if (list.indexOf(tape) != holder.getAdapterPosition()) {
                                                                    return;
                                                                }
                                                                if (jObject.getJSONObject("result").getBoolean("myLike")) {
                                                                    holder.hearth.setImageResource(R.drawable.ic_like_true);
                                                                    holder.summLikes.setText(jObject.getJSONObject("result").getString("likesCount"));
                                                                } else {
                                                                    holder.hearth.setImageResource(R.drawable.ic_heart);
                                                                    holder.summLikes.setText(jObject.getJSONObject("result").getString("likesCount"));
                                                                }
                                                            }
                                                        } catch (JSONException | NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                            // Opens comments with add, so the fragment is placed over the existing
                            // content of fr_place rather than replacing it; back pops it.
                            if (item.getTitle().equals("Коментарии")) {
                                // Assumes the popup anchor's context is an AppCompatActivity; any
                                // other context would throw a ClassCastException here.
                                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                                Fragment myFragment = new comments_lents();

                                Bundle arguments = new Bundle();
                                try {
                                    // If a key is missing, the arguments stay partly filled and
                                    // the fragment still opens with them.
                                    arguments.putString("comments", list.get(holder.getAdapterPosition()).getOb().getJSONArray("comments").toString());
                                    arguments.putString("avatarUrl", list.get(holder.getAdapterPosition()).getOb().getString("defAvaUrl"));
                                    arguments.putString("id", list.get(holder.getAdapterPosition()).getOb().getString("id"));
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                myFragment.setArguments(arguments);

                                activity.getSupportFragmentManager().beginTransaction().add(R.id.fr_place, myFragment).addToBackStack(null).commit();
                            }
                            // Returning false reports the click as not handled.
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });

            // The comment link and the comment button below run identical code: pause this row's
            // video, then replace fr_place with the comments fragment.
            holder.LinkComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posting from a click that is already on the main thread defers the pause and
                    // the fragment transaction until the click dispatch has finished.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.pauseVideo();
                                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                                Fragment myFragment = new comments_lents();
                                Bundle arguments = new Bundle();
                                // All three arguments must read successfully before the fragment
                                // is created; any missing key jumps to the toast and nothing
                                // opens.
                                arguments.putString("comments", list.get(holder.getAdapterPosition()).getOb().getJSONArray("comments").toString());
                                arguments.putString("avatarUrl", list.get(holder.getAdapterPosition()).getOb().getString("defAvaUrl"));
                                arguments.putString("id", list.get(holder.getAdapterPosition()).getOb().getString("id"));
                                myFragment.setArguments(arguments);
                                // Uses replace, unlike the menu path's add, so the current
                                // fragment in fr_place is removed until back is pressed.
                                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, myFragment).addToBackStack(null).commit();
                            } catch (JSONException | NullPointerException e) {
                                Toast.makeText(ctx, "Не удалось открыть коментарии", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });
            holder.clickOpenComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.pauseVideo();
                                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                                Fragment myFragment = new comments_lents();
                                Bundle arguments = new Bundle();
                                arguments.putString("comments", list.get(holder.getAdapterPosition()).getOb().getJSONArray("comments").toString());
                                arguments.putString("avatarUrl", list.get(holder.getAdapterPosition()).getOb().getString("defAvaUrl"));
                                arguments.putString("id", list.get(holder.getAdapterPosition()).getOb().getString("id"));
                                myFragment.setArguments(arguments);
                                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, myFragment).addToBackStack(null).commit();
                            } catch (JSONException | NullPointerException e) {
                                Toast.makeText(ctx, "Не удалось открыть коментарии", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });

            // bound is reused as the count of names shown, so the likes line is hidden when the
            // array is empty or missing.
            if (bound > 0) {
                holder.whatsLike.setVisibility(View.VISIBLE);
                holder.whatsLike.setText("Понравилось: " + stringLikeList);
            } else {
                holder.whatsLike.setVisibility(View.GONE);
            }
            // The likers screen receives the full likes array, not just the five names shown on
            // the card.
            holder.whatsLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppCompatActivity activity = (AppCompatActivity) view.getContext();
                        Fragment myFragment = new WhatsLike();
                        Bundle arguments = new Bundle();
                        arguments.putString("peopleLikes", list.get(holder.getAdapterPosition()).getOb().getJSONArray("likes").toString());
                        arguments.putString("avatarUrl", list.get(holder.getAdapterPosition()).getOb().getString("defAvaUrl"));
                        myFragment.setArguments(arguments);
                        // Added over fr_place and put on the back stack, like the menu's comments
                        // path.
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fr_place, myFragment).addToBackStack(null).commit();
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                holder.titleLents.setText(list.get(holder.getAdapterPosition()).getOb().getString("title"));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            try {
                holder.description.setText(list.get(holder.getAdapterPosition()).getOb().getString("description"));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            try {
                // Exactly "0" shows the add-comment prompt; otherwise the raw count is inserted,
                // so 3 becomes "Показать 3 комент.".
                if (Integer.parseInt(list.get(holder.getAdapterPosition()).getOb().getString("commentsCount")) == 0) {
                    holder.LinkComments.setText("Добавить коментарий");
                } else {
                    holder.LinkComments.setText("Показать " + list.get(holder.getAdapterPosition()).getOb().getString("commentsCount") + " комент.");
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            try {
                holder.createdDate.setText(list.get(holder.getAdapterPosition()).getOb().getString("created"));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // The thumbnail and its tap handler are set only when an image URL exists and is
            // non-empty; otherwise the ImageView keeps whatever an earlier bind loaded and
            // attached.
            if (list.get(holder.getAdapterPosition()).getImage_url() != null && !list.get(holder.getAdapterPosition()).getImage_url().isEmpty()) {
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving thumbnail
                // memory.
                picasso.load(vholder.getImageUrl())
                        .config(Bitmap.Config.RGB_565)
                        .into(vholder.getAAH_ImageView());
                // Opens a full-screen viewer over a one-item list holding this row's image URL,
                // with Glide loading it.
                holder.getAAH_ImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new StfalconImageViewer.Builder<>(ctx, Collections.singletonList(vholder.getImageUrl()), new ImageLoader<String>() {
                            @Override
                            public void loadImage(ImageView imageView, String image) {
                                Glide.with(ctx).load(image).into(imageView);
                            }
                        }).show();
                    }
                });
            }
            // Videos restart from the beginning when they reach the end instead of stopping.
            vholder.setLooping(true);
            // Toggles playback from the player's current state and records the choice with
            // setPaused next to each call.
            holder.img_playback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (vholder.isPlaying()) {
                        vholder.pauseVideo();
                        vholder.setPaused(true);
                    } else {
                        vholder.playVideo();
                        vholder.setPaused(false);
                    }
                }
            });

            // A tap on the video toggles sound; isMuted is flipped only after the library call, so
            // the icon always shows the state just applied.
            holder.videoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (holder.isMuted) {
                        vholder.unmuteVideo();
                        holder.img_vol.setImageResource(R.drawable.ic_sound_on);
                    } else {
                        vholder.muteVideo();
                        holder.img_vol.setImageResource(R.drawable.ic_soundoff);
                    }
                    holder.isMuted = !holder.isMuted;

                }
            });

            // Play and volume buttons are shown only for rows with a video URL; because views are
            // reused, both branches set visibility explicitly.
            if (list.get(holder.getAdapterPosition()).getVideo_url() == null) {
                holder.img_vol.setVisibility(View.GONE);
                holder.img_playback.setVisibility(View.GONE);

            } else {
                holder.img_vol.setVisibility(View.VISIBLE);
                holder.img_playback.setVisibility(View.VISIBLE);
            }
        }


    }


    /**
     * Count follows the shared list, so rows appended by paging appear once notifyDataSetChanged
     * runs.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Reads a string from sPref, returning "" when the key is absent; sPref must already have been
     * set by a holder.
     */
    private String loadText2(final String KEY_NAME) {
        return sPref.getString(KEY_NAME, "");
    }

    /**
     * Names starting with "text" get TYPE_TEXT; everything else, including the "image19" and
     * "video" names created by paging, gets TYPE_VIDEO.
     */
    @Override
    public int getItemViewType(int position) {
        if (list.get(position).getName().startsWith("text")) {
            return TYPE_TEXT;
        } else {
            return TYPE_VIDEO;
        }
    }


    /**
     * Picasso transformation that crops the centre square of a bitmap and draws it as an
     * anti-aliased circle.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crop to the shorter side, centred. For a 300x200 bitmap size is 200, x is 50 and y
            // is 0, so the square starts at (50, 0).
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso requires the transformation to recycle its input when it returns a different
            // bitmap; createBitmap returns the source itself when the crop covers the whole
            // bitmap, and then nothing is recycled here.
            if (squaredBitmap != source) {
                source.recycle();
            }

            // Output is a blank square of the same side; everything outside the drawn circle stays
            // transparent.
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // CLAMP repeats edge pixels beyond the bitmap, but the circle never leaves the square,
            // so only real pixels are sampled.
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A circle of radius size/2 centred in the square touches all four edges; for size 200
            // it is centred at (100, 100) with radius 100.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The intermediate square has been drawn into the output and is freed so only the
            // returned bitmap remains.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so circled and plain versions of the same
            // URL are cached separately.
            return "circle";
        }
    }
}
