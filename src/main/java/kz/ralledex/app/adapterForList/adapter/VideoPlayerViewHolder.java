/*
 * Binds one feed item (a MediaObject) to a card row: its text fields, like state, up to five liker
 * names, an image or video thumbnail and a round avatar. Tapping the heart, or the menu's like
 * entry, sends a like as an OkHttp POST. The reply is parsed on the main thread and stored into
 * the item, and it reaches the views only if the holder still shows that item, as tracked by
 * boundObject. The comment links and the liker line each add a fragment over R.id.fr_place, with
 * the item's data passed as Bundle strings. onBind must run before any tap, because every listener
 * captures the item given to that bind.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.IOException;
import java.util.Collections;

import kz.ralledex.app.R;
import kz.ralledex.app.WhatsLike;
import kz.ralledex.app.adapterForList.objected.MediaObject;
import kz.ralledex.app.comments_lents;
import kz.ralledex.app.configApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerViewHolder extends RecyclerView.ViewHolder {

    /**
     * One client per holder; every like request sent from this holder goes through it
     * asynchronously.
     */
    private final OkHttpClient client = new OkHttpClient();
    FrameLayout media_container;
    ImageView thumbnail, volumeControl, userAva;
    ProgressBar progressBar;
    RequestManager requestManager;
    /** The item this holder shows now; a like reply touches the views only while it is the same. */
    MediaObject boundObject;
    View parent;
    TextView title,userName,LinkComments,whatsLike,description;
    public SharedPreferences sPref;
    ImageView hearth,clickOpenComments,clickMenuCard;
    Context ct;
    ConstraintLayout parentLayout;
    TextView summLikes,createdDate;



    /**
     * Looks up all child views once per holder. The context is used for preferences, the popup
     * menu and the image viewer, and sendLike casts it to Activity, so it must be an Activity for
     * liking to work.
     */
    public VideoPlayerViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        parent = itemView;
        media_container = itemView.findViewById(R.id.media_container);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        title = itemView.findViewById(R.id.title);
        progressBar = itemView.findViewById(R.id.progressBar);
        volumeControl = itemView.findViewById(R.id.volume_control);
        userAva= itemView.findViewById(R.id.userAva);
        userName=itemView.findViewById(R.id.userName);
        summLikes=itemView.findViewById(R.id.summLikes);
        whatsLike=itemView.findViewById(R.id.whatsLike);
        description=itemView.findViewById(R.id.description);
        LinkComments=itemView.findViewById(R.id.LinkComments);
        ct=context;
        hearth=itemView.findViewById(R.id.hearth);
        // Read again in sendLike for the stored "UserInfo" JSON that supplies the customer ID.
        sPref=context.getSharedPreferences("MY_PREFERENCESS",Context.MODE_PRIVATE);
        createdDate=itemView.findViewById(R.id.createdDate);
        clickOpenComments=itemView.findViewById(R.id.clickOpenComments);
        clickMenuCard=itemView.findViewById(R.id.clickMenuCard);
        parentLayout=itemView.findViewById(R.id.parent);
        loadText();
        // Set once per holder, not per bind, so every card gets the same background whatever item
        // it shows.
        parentLayout.setBackgroundColor(context.getResources().getColor(R.color.backgroundActivity));
    }
    /**
     * Returns the stored "theme" value, or an empty string when none is saved.
     */
    private String loadText(){
        SharedPreferences sPref = ct.getSharedPreferences("MY_PREFERENCESS",Context.MODE_PRIVATE);
        return sPref.getString("theme", "");
    }
    /**
     * Call once per item shown. Every setOnClickListener below replaces the listener from the
     * previous bind, so a recycled holder acts only on its current item.
     */
    public void onBind(MediaObject mediaObject, RequestManager requestManager) {
        this.requestManager = requestManager;
        boundObject = mediaObject;
        // The item view's tag holds this holder, so code that has only the view can get the holder
        // back with getTag.
        parent.setTag(this);
        title.setText(mediaObject.getTitle());
        userName.setText(mediaObject.getUserName());
        summLikes.setText(String.valueOf(mediaObject.getLikesCount()));
        description.setText(mediaObject.getDescription());
        createdDate.setText(mediaObject.getCreated());
        // For example, 3 comments give "Показать комментарии (3)", while 0 gives the label with no
        // count.
        if(mediaObject.getCommentsCount()>0) {
            LinkComments.setText("Показать комментарии (" + mediaObject.getCommentsCount() + ")");
        }else{
            LinkComments.setText("Показать комментарии");
        }
        // The icon comes from the item's own flag, which sendLike updates, so a rebind after a
        // like shows the server's state.
        if(mediaObject.getMyLike()){
            hearth.setImageResource(R.drawable.ic_like_true);
        }else{
            hearth.setImageResource(R.drawable.ic_heart);
        }
        hearth.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                sendLike(mediaObject);
            }
        });
        whatsLike.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The view's context must be an AppCompatActivity; any other context makes this
                // cast throw.
                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                Fragment myFragment = new WhatsLike();
                Bundle args = new Bundle();
                // The whole likes array is passed as JSON text, not just the five names shown on
                // the card.
                args.putString("peopleLikes", mediaObject.getLikes().toString());
                args.putString("avatarUrl", mediaObject.getAvatarURL());
                myFragment.setArguments(args);
                // add, not replace: the new fragment stacks over what fr_place already holds, and
                // Back pops it.
                activity.getSupportFragmentManager().beginTransaction().add(R.id.fr_place, myFragment).addToBackStack(null).commit();
            }
        });

        LinkComments.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openComents(view,mediaObject);
            }
        });
        clickOpenComments.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openComents(view,mediaObject);
            }
        });
        clickMenuCard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Menu items are matched by their title text below, so each string in menu.add
                // must equal its check exactly.
                PopupMenu popup = new PopupMenu(ct, view);
                Menu menu = popup.getMenu();
                menu.add("Комментарии");
                menu.add("Нравится / Не нравится");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getTitle().equals("Нравится / Не нравится")){
                            sendLike(mediaObject);
                        }
                        if(item.getTitle().equals("Комментарии")){
                            openComents(view,mediaObject);
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        // Caps the names shown at five: 8 likes give 5 names, and 3 likes give 3.
        int count=0;
        if(mediaObject.getLikes().length()>5){
            count=5;
        }else{
            count=mediaObject.getLikes().length();
        }
        String whoLikes="";
        // With names A, B and C this builds "Понравилось: A, B, C". If entry 0 fails to parse,
        // whoLikes stays empty and the next name is appended as ", B".
        for(int i=0;i<count;i++){
            if(i==0){
                try {
                    whoLikes="Понравилось: "+mediaObject.getLikes().getJSONObject(i).getString("name");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    whoLikes=whoLikes+", "+mediaObject.getLikes().getJSONObject(i).getString("name");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        // The line shows whenever the array has entries, even if every name failed to parse and
        // the text is empty.
        if(count>0) {
            whatsLike.setText(whoLikes);
            whatsLike.setVisibility(View.VISIBLE);
        }else{
            whatsLike.setVisibility(View.GONE);
        }
        try {
            // Type "image" loads the full media URL at 600x700, and a tap opens it full screen. A
            // null or any other type loads the thumbnail at 600x600.
            if(mediaObject.getType()!=null && mediaObject.getType().equals("image")){
                try {
                    Picasso.get().load(mediaObject.getMedia_url()).resize(600, 700).centerCrop().into(thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                thumbnail.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // The viewer gets a one-item list; the loader ignores its image argument
                        // and loads the item URL, which is the same string.
                        new StfalconImageViewer.Builder<String>(ct,  Collections.singletonList(mediaObject.getMedia_url()), new ImageLoader<String>()
                        {
                            @Override
                            public void loadImage(ImageView imageView, String image) {
                                try {
                                    Picasso.get().load(mediaObject.getMedia_url()).into(imageView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                    }
                });
                // The progress bar is hidden only in the image branch; the other branch leaves its
                // visibility unchanged.
                progressBar.setVisibility(View.GONE);
            }else{
                try {
                    Picasso.get().load(mediaObject.getThumbnail()).resize(600,600).centerCrop().into(thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the click stops a recycled holder from opening an earlier image item's
                // picture.
                thumbnail.setOnClickListener(null);
                thumbnail.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The avatar uses ContactsAdapter's CircleTransform, not the nested class below.
            Picasso.get().load(mediaObject.getAvatar()).resize(100,100).transform(new ContactsAdapter.CircleTransform()).centerCrop().into(userAva);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes the comments array as JSON text, the avatar URL and the item id as a string. The
     * view's context must be an AppCompatActivity.
     */
    public void openComents(View view, MediaObject mediaObject){
        AppCompatActivity activity = (AppCompatActivity) view.getContext();
        Fragment myFragment = new comments_lents();
        Bundle args = new Bundle();
        args.putString("comments", mediaObject.getComments().toString());
        args.putString("avatarUrl", mediaObject.getAvatarURL());
        args.putString("id", String.valueOf(mediaObject.getId()));
        myFragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fr_place, myFragment).addToBackStack(null).commit();
    }
    /**
     * Posts a multipart form with tapeID, unique and customerID to the domain plus "tape/like".
     * The call is enqueued, so the callbacks run on an OkHttp worker thread, not the UI thread.
     */
    public void sendLike(MediaObject mediaObject){
        String userId=null;
        try {
            // If UserInfo is missing or has no ID, no like is sent: the form takes no null
            // customerID.
            userId=new JSONObject(sPref.getString("UserInfo", "")).getString("ID");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return;
        }
        // ct is cast to Activity here, so a holder built with a non-Activity context fails at this
        // point.
        String url=new configApp((Activity) ct).returnDomain()+"tape/like";
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tapeID", String.valueOf(mediaObject.getId()))
                .addFormDataPart("unique", new configApp((Activity) ct).returnUniq())
                .addFormDataPart("customerID",userId)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                // A network failure is only logged; the heart and count keep their current state.
                ioe.printStackTrace();
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Responses with a non-2xx status are ignored, and nothing on the card changes.
                if (response.isSuccessful()){
                    // The body is read here, off the main thread, once; string() also closes it.
                    final String answer = response.body().string();

                    // Views may be touched only on the main thread, so the parsed result is posted
                    // to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(answer);
                                // The item keeps the server's state, so binding it again shows the
                                // like; a holder rebound to another item meanwhile keeps its views.
                                if(obj.getBoolean("success")){
                                    mediaObject.setMyLike(obj.getJSONObject("result").getBoolean("myLike"));
                                    mediaObject.setLikesCount(obj.getJSONObject("result").getInt("likesCount"));
                                    if(boundObject!=mediaObject){
                                        return;
                                    }
                                    // The icon and count come from the server result, not from a
                                    // local toggle. For example, {"myLike":true,"likesCount":12}
                                    // gives the filled heart and "12".
                                    if(obj.getJSONObject("result").getBoolean("myLike")){
                                        hearth.setImageResource(R.drawable.ic_like_true);
                                    }else{
                                        hearth.setImageResource(R.drawable.ic_heart);
                                    }
                                    summLikes.setText(obj.getJSONObject("result").getString("likesCount"));
                                }
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        });
    }
    /**
     * Cuts the centered square from the bitmap, then paints it through a shader inside a circle on
     * a new bitmap. For example, 200x100 gives size 100 and x 50, y 0, so the middle 100x100 is
     * kept.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when no crop is needed; the source is
            // recycled only when a new bitmap was cut.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso builds its cache key from this, so every instance shares the "circle" key.
            return "circle";
        }
    }
}
