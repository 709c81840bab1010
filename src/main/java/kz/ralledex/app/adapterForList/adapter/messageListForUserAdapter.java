/*
 * Shows a chat as a RecyclerView list, one row per messageObject, whose JSON msg holds fields such
 * as the sender id, a type string, the message body, a created stamp, a status and the sender's
 * user object. getItemViewType turns the sender (the signed-in user or someone else) and the type
 * into a numeric code, onCreateViewHolder inflates the layout for that code, and onBindViewHolder
 * fills the row by the same code, then applies avatar and deleted styling. Image, sticker, video
 * and audio rows look for a local copy in the public Downloads folder and, when it is missing,
 * start DownloadFileFromURL, whose success refreshes the list so the row is bound again with the
 * file. Audio rows share one MediaPlayer, one seek-bar Handler and one Runnable held on the
 * adapter, and stopAudio releases that player.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.vanniktech.emoji.EmojiTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.messageObject;
import kz.ralledex.app.configApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each bind reads the JSON of mData.get(position) afresh, and the click listeners read it again at
 * click time through the captured position, so a listener acts on whatever message sits at that
 * index when it is tapped.
 */
public class messageListForUserAdapter extends RecyclerView.Adapter<messageListForUserAdapter.ViewHolder> {

    /**
     * The caller's own list is kept, not a copy, so changes made to it outside show here only
     * after a notify call on this adapter.
     */
    ArrayList<messageObject> mData;
    private LayoutInflater mInflater;

    /**
     * Used for Glide loads, starting other apps, toasts, the MediaPlayer and the configApp lookup
     * in getItemViewType, which casts it to Activity.
     */
    Context context;

    /**
     * Both arguments are kept as given; the LayoutInflater for rows is taken from the parent in
     * onCreateViewHolder instead.
     */
    public messageListForUserAdapter(Context context, ArrayList<messageObject> messageList) {
        this.mData = messageList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == 2) {
            view = inflater.inflate(R.layout.list_message_for_adapter_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.list_message_for_adapter_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 12) {
            view = inflater.inflate(R.layout.list_message_for_adapter_money_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 22) {
            view = inflater.inflate(R.layout.list_message_for_adapter_money_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 33) {
            view = inflater.inflate(R.layout.list_message_for_adapter_photo_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 34) {
            view = inflater.inflate(R.layout.list_message_for_adapter_photo_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 44) {
            view = inflater.inflate(R.layout.list_message_for_adapter_video_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 45) {
            view = inflater.inflate(R.layout.list_message_for_adapter_video_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 55) {
            view = inflater.inflate(R.layout.list_message_for_adapter_gps_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 54) {
            view = inflater.inflate(R.layout.list_message_for_adapter_gps_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 64) {
            view = inflater.inflate(R.layout.list_message_for_adapter_contact_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 65) {
            view = inflater.inflate(R.layout.list_message_for_adapter_contact_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 74) {
            view = inflater.inflate(R.layout.list_message_for_adapter_audio_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 75) {
            view = inflater.inflate(R.layout.list_message_for_adapter_audio_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 85) {
            view = inflater.inflate(R.layout.list_message_for_adapter_file_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 84) {
            view = inflater.inflate(R.layout.list_message_for_adapter_file_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 95 || viewType == 94) {
            // Both directions of an info message use one layout, and the bind branch for 94 and 95
            // fills only its infoText view.
            view = inflater.inflate(R.layout.list_message_for_adapter_chatinfo, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 105) {
            view = inflater.inflate(R.layout.list_message_for_adapter_youtube_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 104) {
            view = inflater.inflate(R.layout.list_message_for_adapter_youtube_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 135) {
            view = inflater.inflate(R.layout.list_message_for_adapter_sticker_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 134) {
            view = inflater.inflate(R.layout.list_message_for_adapter_sticker_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 115) {
            view = inflater.inflate(R.layout.list_message_for_adapter_url_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 114) {
            view = inflater.inflate(R.layout.list_message_for_adapter_url_in, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 115) {
            view = inflater.inflate(R.layout.list_message_for_adapter_url_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 125) {
            // Reply rows reuse the url layouts, whose message1 and TotleLink views the reply
            // branch fills with the reply and the quoted text.
            view = inflater.inflate(R.layout.list_message_for_adapter_url_oute, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 124) {
            view = inflater.inflate(R.layout.list_message_for_adapter_url_in, parent, false);
            return new ViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.list_message_for_adapter_in, parent, false);
        }
        return new ViewHolder(view);


    }


    /**
     * Picasso Transformation that keeps only a rounded rectangle of the image and leaves the rest
     * of the output transparent; margin insets the rectangle from every edge and radius sets the
     * corner radius in pixels.
     */
    public class RoundedTransformation implements Transformation {
        private final int radius;
        private final int margin;

        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The source is painted through a shader, so drawRoundRect below fills the shape with
            // the image's own pixels instead of a flat color.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // The output has the source's size and an alpha channel, so the corners outside the
            // round rect stay transparent. For a 300x300 source with radius 100 and margin 0 the
            // rect spans 0 to 300 on both axes and each corner is cut by a 100-pixel arc.
            final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            // Picasso expects a transformation that returns a new bitmap to recycle its input;
            // createBitmap above made a new one, so the input is recycled here.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // Picasso caches transformed results under this key, so it encodes both values; a
            // transformation with radius 100 and margin 0 gives "rounded(r=100, m=0)" and shares
            // cached output with any other made with the same two values.
            return "rounded(r=" + radius + ", m=" + margin + ")";
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            // Incoming plain text is handled on its own; every other code goes to the else below,
            // which loads the avatar after its own branch.
            if (getItemViewType(position) == 2) {
                Log.e("BEK1", "1");
                holder.message2.setText(mData.get(position).msg.getString("message"));

                // user.avatar is read without a has check, so a message without a user object ends
                // the bind here through the outer catch; an empty avatar string leaves the view as
                // it was.
                if (!mData.get(position).msg.getJSONObject("user").getString("avatar").isEmpty()) {
                    // Avatars are scaled to 100x100 before the circle crop here, while the avatar
                    // block further down uses 300x300.
                    Picasso.get()
                            .load(mData.get(position).msg.getJSONObject("user").getString("avatar"))
                            .resize(100, 100)
                            .transform(new ContactsAdapter.CircleTransform())
                            .centerCrop()
                            .into(holder.avatar);
                }


                if (getItemViewType(position) == 12 || getItemViewType(position) == 22) {
                    holder.message2.setText("Вам отправили " + mData.get(position).msg.getString("message") + " тг");
                }

                String fromName = "";

                if (mData.get(position).msg.has("user")) {
                    fromName = mData.get(position).msg.getJSONObject("user").getString("name");


                }
                // The created value and the sender name are joined by " ~", so a created of 10:15
                // and a name n show as "10:15 ~n".
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + fromName);


            } else {
            // All codes other than 2 land in this chain; after it, the avatar block runs for them
            // too.
            if (getItemViewType(position) == 1) {
                Log.e("BEK1", "2");
                // The outgoing layout holds message1, the incoming one message2, so each direction
                // writes its own view.
                holder.message1.setText(mData.get(position).msg.getString("message"));
                // LinkMovementMethod makes link spans in the text respond to taps; without it
                // links would show but not open.
                holder.message1.setMovementMethod(LinkMovementMethod.getInstance());

                // Status 0, 1 and 2 each pick their own icon; any other value sets nothing, so a
                // reused holder keeps the icon of its previous row.
                if (mData.get(position).msg.getInt("status") == 0) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                } else if (mData.get(position).msg.getInt("status") == 1) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                } else if (mData.get(position).msg.getInt("status") == 2) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                }

                holder.created.setText(mData.get(position).msg.getString("created"));


                holder.created.setText(mData.get(position).msg.getString("created"));


            } else if (getItemViewType(position) == 12) {
                // Code 12 covers money transfers and every outgoing type not named in
                // getItemViewType; the message value is placed inside a fixed sentence ending in
                // тг.
                holder.message1.setText("Вы отправили " + mData.get(position).msg.getString("message") + " тг");
                holder.message1.setMovementMethod(LinkMovementMethod.getInstance());


                if (mData.get(position).msg.getInt("status") == 0) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                } else if (mData.get(position).msg.getInt("status") == 1) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                } else if (mData.get(position).msg.getInt("status") == 2) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                }
                holder.created.setText(mData.get(position).msg.getString("created"));

                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }

            } else if (getItemViewType(position) == 22) {
                // The incoming form of the same sentence. Unlike the incoming text branch, this
                // branch reads user.avatar and user.name directly, so both must be present.
                holder.message2.setText("Вам отправили " + mData.get(position).msg.getString("message") + "тг");
                Picasso.get()
                        .load(mData.get(position).msg.getJSONObject("user").getString("avatar"))
                        .resize(300, 300)
                        .transform(new ContactsAdapter.CircleTransform())
                        .centerCrop()
                        .into(holder.avatar);
                if (getItemViewType(position) == 12 || getItemViewType(position) == 22) {
                    holder.message2.setText("Вам отправили " + mData.get(position).msg.getString("message") + " тг");
                }
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));


                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }


            }
            else if (getItemViewType(position) == 33 || getItemViewType(position) == 34 || getItemViewType(position) == 134 || getItemViewType(position) == 135) {
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
                // The local name is the part after the last '/', e.g. ".../files/a.jpg" gives
                // "a.jpg"; a value with no '/' gives lastIndexOf -1 and so keeps the whole string.
                // Two URLs that end in the same name map to the same local file.
                String fileName = mData.get(position).msg.getString("message").substring(mData.get(position).msg.getString("message").lastIndexOf('/') + 1);
                // DownloadFileFromURL saves into this folder under the same name, which is what
                // lets this check find a finished download.
                final String searchUrlFile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
                File file = new File(searchUrlFile);
                if (file.exists()) {
                    // The image is shown and the progress view hidden again, since a reused holder
                    // may come from a row that was still downloading.
                    holder.imagesMess.setVisibility(View.VISIBLE);
                    holder.progressLoadVideo.setVisibility(View.GONE);


                    // Stickers use centerInside so the whole sticker fits in 300x300; photos use
                    // centerCrop so they fill it. Both then get corners of radius 100.
                    if (getItemViewType(position) == 134 || getItemViewType(position) == 135) {
                        Picasso.get().load(file).resize(300, 300)
                                .transform(new RoundedTransformation(100, 0))
                                .centerInside()
                                .into(holder.imagesMess);
                    } else {
                        Picasso.get().load(file).resize(300, 300)
                                .transform(new RoundedTransformation(100, 0))
                                .centerCrop()
                                .into(holder.imagesMess);
                    }


                    // Opens a full-screen viewer of one item. The list holds the message URL, but
                    // the loader ignores that string and shows the local file captured by this
                    // bind.
                    holder.imagesMess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String message = null;
                            try {
                                message = mData.get(position).msg.getString("message");
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            new StfalconImageViewer.Builder<String>(context, Collections.singletonList(message), new ImageLoader<String>() {
                                @Override
                                public void loadImage(ImageView imageView, String image) {

                                    try {
                                        Picasso.get().load(file).into(imageView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                        }
                    });
                } else {
                    holder.imagesMess.setVisibility(View.GONE);
                    holder.progressLoadVideo.setVisibility(View.VISIBLE);
                    // When the file is not cached yet, a download starts and the progress bar
                    // shows. Once the download works, onPostExecute refreshes the whole list, so
                    // this branch runs again and finds the file. Each bind that still finds no
                    // file starts another download.
                    new DownloadFileFromURL().execute(mData.get(position).msg.getString("message"));
                }


                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }
            } else if (getItemViewType(position) == 44 || getItemViewType(position) == 45) {
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
                String fileName = mData.get(position).msg.getString("message").substring(mData.get(position).msg.getString("message").lastIndexOf('/') + 1);
                String searchUrlFile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
                File file = new File(searchUrlFile);
                if (file.exists()) {
                    holder.ImageOrPreloader.setVisibility(View.VISIBLE);
                    holder.progressLoadVideo.setVisibility(View.GONE);

                    // Glide applies these in order: the frame is cropped to the view first, then
                    // its corners are rounded with a 100-pixel radius.
                    RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(100));
                    // asBitmap on a local video file makes Glide decode a still frame to use as
                    // the thumbnail.
                    Glide.with(context).asBitmap().apply(options).load(Uri.fromFile(new File(file.getPath())))
                            .into(holder.videoThombail);


                    holder.videoThombail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The player app is handed the file as a content URI of the app's
                            // FileProvider, with a video type and leave to read it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrlFile));
                            // getUriForFile needs a FileProvider with this authority whose paths
                            // cover the Downloads folder; otherwise it throws
                            // IllegalArgumentException.
                            intent.setDataAndType(FileProvider.getUriForFile(context, "kz.ralledex.app.provider", file), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                        }
                    });


                    // The preloader view opens the same player, so a tap on either view plays the
                    // file.
                    holder.ImageOrPreloader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // setDataAndType replaces the path URI passed to the constructor, so
                            // only the content URI reaches the other app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrlFile));
                            intent.setDataAndType(FileProvider.getUriForFile(context, "kz.ralledex.app.provider", file), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);

                        }
                    });
                } else {
                    // The preview is hidden and progress shown until the list refresh after the
                    // download binds this row again.
                    holder.ImageOrPreloader.setVisibility(View.GONE);
                    holder.progressLoadVideo.setVisibility(View.VISIBLE);
                    new DownloadFileFromURL().execute(mData.get(position).msg.getString("message"));

                }


                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }
            } else if (getItemViewType(position) == 55 || getItemViewType(position) == 54) {
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
                String[] separated = mData.get(position).msg.getString("message").split(",");

                // The two parts are swapped when the map URL is built: a message "a,b" gives
                // center and marker "b,a". The static map is asked for at zoom 18 and 1000x1000
                // pixels with one blue marker.
                final String mapFile = "https://maps.googleapis.com/maps/api/staticmap?center=" + separated[1] + "," + separated[0] + "&zoom=18&size=1000x1000&maptype=roadmap&markers=color:blue%7Clabel:I%7C" + separated[1] + "," + separated[0] + "&key=YOUR_API_KEY";
                // Picasso scales the 1000x1000 map down to 300x300 and rounds its corners by 5
                // pixels.
                Picasso.get().load(mapFile).resize(300, 300)
                        .transform(new RoundedTransformation(5, 0))
                        .into(holder.myPosisitionPreloader);

                // message is re-read and re-split at click time, and a geo: URI with the same
                // swapped order is opened, so any installed map app can show the point.
                holder.myPosisitionPreloader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String[] coords = mData.get(position).msg.getString("message").split(",");
                            Intent intentOpenMap = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:" + coords[1] + "," + coords[0]));
                            context.startActivity(intentOpenMap);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });


                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }
            } else if (getItemViewType(position) == 65 || getItemViewType(position) == 64) {
                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));

                JSONArray contacts = new JSONArray(mData.get(position).msg.getString("message"));
                Log.e("DDD", contacts.toString() + "!!");
                JSONObject contact = contacts.getJSONObject(0);
                holder.nameContacts.setText(contact.getString("name"));
                holder.phoneContacts.setText(contact.getString("phone"));

                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }
            } else if (getItemViewType(position) == 75 || getItemViewType(position) == 74) {

                String fileName = mData.get(position).msg.getString("message").substring(mData.get(position).msg.getString("message").lastIndexOf('/') + 1);
                String searchUrlFile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
                Log.e("EEE1", searchUrlFile);
                Log.e("EEE1", searchUrlFile);

                // Kept final so the click listener and the duration reader below use the same
                // file.
                final File loadFile = new File(searchUrlFile);

                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
                // The seek bar only displays progress; users cannot drag it, and only
                // mUpdateSeekbar moves it.
                holder.seekbar_audio.setEnabled(false);


                if (loadFile.exists()) {

                    // Every bind resets the controls to stopped, which is how a row that lost the
                    // player to another row gets its play icon and empty bar back after
                    // notifyItemChanged.
                    holder.buttonPlayPuse.setImageResource(R.drawable.exo_controls_play);
                    holder.seekbar_audio.setProgress(0);
                    holder.isPlay = false;

                    holder.buttonPlayPuse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isPlay false means this press starts playback from the beginning.
                            if (!holder.isPlay) {
                                if (mp != null) {
                                    if (mp.isPlaying()) {
                                        mp.stop();
                                    }
                                    mp.release();
                                }



                                // Only one player exists for the whole adapter. Starting any audio
                                // row stops the one already playing, releases the one before it
                                // (playing, paused or finished) and then replaces it.
                                mp = MediaPlayer.create(context, Uri.parse(loadFile.getAbsolutePath()));
                                mp.start();

                                // The previous row's updater is removed, so two runnables never
                                // move seek bars at once.
                                if (mSeekbarUpdateHandler != null) {
                                    mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                                }

                                // Clicks run on the main thread, so this Handler posts to the main
                                // looper and its runnable may touch views.
                                mSeekbarUpdateHandler = new Handler();


                                // Moves the seek bar once a second while the audio plays
                                mUpdateSeekbar = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Progress is kept in whole seconds: at 75,400 ms the
                                            // bar shows 75. If mp was released by stopAudio,
                                            // getCurrentPosition throws, the catch logs it and the
                                            // runnable is not posted again, so the loop ends.
                                            holder.seekbar_audio.setProgress(mp.getCurrentPosition() / 1000);
                                            mSeekbarUpdateHandler.postDelayed(this, 1000);
                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                };


                                holder.buttonPlayPuse.setImageResource(R.drawable.exo_controls_play);
                                // The maximum is also in whole seconds, e.g. a 180,000 ms file
                                // gives 180, matching the per-second progress.
                                holder.seekbar_audio.setMax(mp.getDuration() / 1000);
                                mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 1000);
                                holder.seekbar_audio.setProgress(0);
                                holder.isPlay = true;
                                holder.buttonPlayPuse.setImageResource(R.drawable.exo_controls_pause);
                                // When another audio row played before, that row is rebound so the
                                // bind resets its button and bar.
                                if (lastPlayPosition != null) {
                                    if (lastPlayPosition != position) {
                                        notifyItemChanged(lastPlayPosition);
                                    }
                                }
                                // Recorded so the next start can reset this row; it stays set
                                // after playback ends or stopAudio runs.
                                lastPlayPosition = position;

                                // On natural end the holder that started playback returns to the
                                // play icon and an empty bar, and the updater stops.
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer m) {
                                        holder.isPlay = false;
                                        holder.buttonPlayPuse.setImageResource(R.drawable.exo_controls_play);
                                        holder.seekbar_audio.setProgress(0);
                                        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                                    }
                                });
                            } else {
                                // Pausing keeps mp and its position, but the next press runs the
                                // start branch, which creates a new player and plays from the
                                // beginning. After stopAudio there is no player left to pause.
                                holder.isPlay = false;
                                holder.buttonPlayPuse.setImageResource(R.drawable.exo_controls_play);
                                // Removing the updater keeps the bar at the point where playback
                                // paused.
                                mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                                if (mp != null) {
                                    mp.pause();
                                }
                            }
                        }
                    });

                    // Temporary player, only used to read the duration
                    MediaPlayer mpr = MediaPlayer.create(context, Uri.parse(loadFile.getAbsolutePath()));
                    // The duration is shown in whole seconds, e.g. 9,800 ms shows "9 cек"; this
                    // runs on every bind of a row whose file exists.
                    holder.time.setText(String.valueOf(mpr.getDuration() / 1000) + " cек");
                    mpr.release();

                } else {
                    // No progress view is switched for audio; the row stays as laid out until the
                    // refresh after the download.
                    new DownloadFileFromURL().execute(mData.get(position).msg.getString("message"));
                }


                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }
            } else if (getItemViewType(position) == 85 || getItemViewType(position) == 84) {
                String fileUrl = mData.get(position).msg.getString("message");
                // Taking the substring up to length is the same as the one-argument form, so
                // ".../docs/report.pdf" gives "report.pdf".
                String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
                holder.nameFile.setText(fileName);

                // The link is opened in another app only for http and https; with any other scheme
                // the tap does nothing.
                holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri fileUri = Uri.parse(mData.get(position).msg.getString("message"));
                            if (isWebScheme(fileUri.getScheme())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(fileUri);
                                context.startActivity(intent);
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }

                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
            } else if (getItemViewType(position) == 95 || getItemViewType(position) == 94) {
                // Info rows fill only the text; no status, time or name is set.
                holder.infoText.setText(mData.get(position).msg.getString("message"));
            } else if (getItemViewType(position) == 105 || getItemViewType(position) == 104) {

                if (holder.statusedMessage != null) {
                    if (mData.get(position).msg.getInt("status") == 0) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                    } else if (mData.get(position).msg.getInt("status") == 1) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                    } else if (mData.get(position).msg.getInt("status") == 2) {
                        holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                    }
                }

                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));
                // The player is asked for on every bind: at once when it is ready already (a
                // reused holder), else once it gets ready, so the row's own video is loaded.
                holder.youtube_player_view.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                    @Override
                    public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                        String video_id = null;
                        try {
                            video_id = mData.get(position).msg.getString("message");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The video is loaded from second 0 and paused at once, so the row does
                        // not play by itself. When message cannot be read, video_id stays null.
                        youTubePlayer.loadVideo(video_id, 0F);
                        youTubePlayer.pause();
                    }
                });
            } else if (getItemViewType(position) == 115 || getItemViewType(position) == 114) {

                // Link rows: message is a JSON object in string form with "url" and "title"; the
                // url goes to message1 and the title to TotleLink.
                JSONObject link = new JSONObject(mData.get(position).msg.getString("message"));

                holder.message1.setText(link.getString("url"));
                holder.message1.setMovementMethod(LinkMovementMethod.getInstance());
                holder.TotleLink.setText(link.getString("title"));

                // statusedMessage is used here without a null check, so both url layouts, which
                // reply rows share, need that view; without it the outer catch ends the bind.
                if (mData.get(position).msg.getInt("status") == 0) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                } else if (mData.get(position).msg.getInt("status") == 1) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                } else if (mData.get(position).msg.getInt("status") == 2) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                }


                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));


            } else if (getItemViewType(position) == 125 || getItemViewType(position) == 124) {
                // Reply rows: message is a JSON object in string form holding the reply's own
                // "message" and a "replyMessage" object whose "message" is the quoted text.
                JSONObject reply = new JSONObject(mData.get(position).msg.getString("message"));
                JSONObject replied = reply.getJSONObject("replyMessage");

                holder.message1.setText(reply.getString("message"));
                holder.message1.setMovementMethod(LinkMovementMethod.getInstance());
                holder.TotleLink.setText(replied.getString("message"));

                if (mData.get(position).msg.getInt("status") == 0) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_0);
                } else if (mData.get(position).msg.getInt("status") == 1) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_1);
                } else if (mData.get(position).msg.getInt("status") == 2) {
                    holder.statusedMessage.setImageResource(R.drawable.ic_message_status_2);
                }


                holder.created.setText(mData.get(position).msg.getString("created") + " ~" + mData.get(position).msg.getJSONObject("user").getString("name"));

            }


            // Runs for every code except 2, whose branch loaded the avatar itself; layouts without
            // an avatar view skip this block.
            if (holder.avatar != null) {
                // This inner try catches any exception, so a message lacking user or avatar still
                // reaches the deleted check below.
                try {
                    if (!mData.get(position).msg.getJSONObject("user").getString("avatar").isEmpty()) {
                        Picasso.get()
                                .load(mData.get(position).msg.getJSONObject("user").getString("avatar"))
                                .resize(300, 300)
                                .transform(new ContactsAdapter.CircleTransform())
                                .centerCrop()
                                .into(holder.avatar);

                    }

                    // The viewer is given the message as its only item, but its loader loads the
                    // sender's avatar at 300x300, so the tap shows the avatar.
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String message = null;
                            try {
                                message = mData.get(position).msg.getString("message");
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }

                            new StfalconImageViewer.Builder<String>(context, Collections.singletonList(message), new ImageLoader<String>() {
                                @Override
                                public void loadImage(ImageView imageView, String image) {

                                    try {
                                        Picasso.get().load(mData.get(position).msg.getJSONObject("user").getString("avatar"))
                                                .resize(300,300).into(imageView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            }
            // Every row, the incoming text row (bound above) too: messages with no "deleted" key
            // count as not deleted. A deleted row is tinted and faded; any other row is drawn
            // plain again.
            Boolean deleted = false;
            try {
                if (mData.get(position).msg.has("deleted")) {
                    deleted = mData.get(position).msg.getBoolean("deleted");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deleted) {
                holder.messagesBackground.setBackgroundColor(context.getResources().getColor(R.color.backForDeleteMess));
                holder.messagesBackground.setAlpha(0.7f);
            } else if (holder.messagesBackground != null) {
                holder.messagesBackground.setBackgroundColor(0);
                holder.messagesBackground.setAlpha(1f);
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The single player shared by all audio rows; null before the first play and after stopAudio.
     * It is public, so code outside the adapter can reach it.
     */
    public MediaPlayer mp;

    /**
     * This stops the shared player if it is playing, releases it and drops it, so no later press
     * uses a released player. Any error from the player is caught and logged.
     */
    public void stopAudio(){
        try {
            if (mp != null) {
                // The inner try lets mp be set to null even when stop or release throws.
                try {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    mp.release();
                }catch (Exception e){
                    e.printStackTrace();
                }
                mp = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Case-insensitive check used by the file click and the download: "HTTPS" passes, while "file"
     * or a null scheme does not, since equalsIgnoreCase returns false for null.
     */
    private static boolean isWebScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    /**
     * Position of the audio row started last, or null before any start; used to rebind that row
     * when another one starts.
     */
    public Integer lastPlayPosition;

    @Override
    public int getItemViewType(int position) {
        // Called for each row and several times within each bind, and every call builds a new
        // configApp to read the id.
        try {
            // The sender id is compared with the signed-in user's id read through configApp, so
            // context must be an Activity or the cast throws. Matching ids give the outgoing codes,
            // which end in 5 (1 and 12 aside); others give the incoming codes, which end in 4 (2
            // and 22 aside). An unknown type falls to 12 or 22, which are bound as money
            // transfers.
            if (mData.get(position).msg.getInt("fromID") == Integer.parseInt(new configApp((Activity) context).getMyid())) {
                // Type strings are matched exactly and case-sensitively, so "Image" falls to the
                // default code.
                if (mData.get(position).msg.getString("type").equals("message")) {
                    return 1;
                } else if (mData.get(position).msg.getString("type").equals("image")) {
                    return 34;
                } else if (mData.get(position).msg.getString("type").equals("media")) {
                    return 45;
                } else if (mData.get(position).msg.getString("type").equals("geopoint")) {
                    return 55;
                } else if (mData.get(position).msg.getString("type").equals("contact")) {
                    return 65;
                } else if (mData.get(position).msg.getString("type").equals("audio")) {
                    return 75;
                } else if (mData.get(position).msg.getString("type").equals("file")) {
                    return 85;
                } else if (mData.get(position).msg.getString("type").equals("info")) {
                    return 95;
                } else if (mData.get(position).msg.getString("type").equals("youtube")) {
                    return 105;
                } else if (mData.get(position).msg.getString("type").equals("url")) {
                    return 115;
                } else if (mData.get(position).msg.getString("type").equals("reply")) {
                    return 125;
                } else if (mData.get(position).msg.getString("type").equals("sticker")) {
                    return 135;
                } else {
                    return 12;
                }
            } else {
                if (mData.get(position).msg.getString("type").equals("message")) {
                    return 2;
                } else if (mData.get(position).msg.getString("type").equals("image")) {
                    return 33;
                } else if (mData.get(position).msg.getString("type").equals("media")) {
                    return 44;
                } else if (mData.get(position).msg.getString("type").equals("geopoint")) {
                    return 54;
                } else if (mData.get(position).msg.getString("type").equals("contact")) {
                    return 64;
                } else if (mData.get(position).msg.getString("type").equals("audio")) {
                    return 74;
                } else if (mData.get(position).msg.getString("type").equals("file")) {
                    return 84;
                } else if (mData.get(position).msg.getString("type").equals("info")) {
                    return 94;
                } else if (mData.get(position).msg.getString("type").equals("youtube")) {
                    return 104;
                } else if (mData.get(position).msg.getString("type").equals("url")) {
                    return 114;
                } else if (mData.get(position).msg.getString("type").equals("reply")) {
                    return 124;
                } else if (mData.get(position).msg.getString("type").equals("sticker")) {
                    return 134;
                } else {
                    return 22;
                }
            }
        }catch (JSONException | NullPointerException e){
            e.printStackTrace();
            // A message missing fromID or type gets code 1 and is bound as outgoing text.
            return 1;
        }
    }





    /**
     * Holds every view any message layout may contain. findViewById returns null for ids the
     * inflated layout lacks, so each field is set only for layouts that have it, and the bind
     * code's null checks rely on that.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout containerIn;
        LinearLayout containerOute;
        LinearLayout messagesBackground;
        ImageView avatar;
        EmojiTextView message1;
        EmojiTextView message2;
        TextView created;

        ImageView statusedMessage;
        ImageView imagesMess;
        ImageView videoThombail;
        ImageView ImageOrPreloader;
        ProgressBar progressLoadVideo;

        ImageView myPosisitionPreloader;
        TextView nameContacts;
        TextView phoneContacts;

        ImageButton buttonPlayPuse;
        SeekBar seekbar_audio;
        /**
         * Per-row flag: true from a start press until pause, natural end or the next bind; it
         * decides what the play button does.
         */
        Boolean isPlay = false;
        TextView nameFile;
        RelativeLayout relativeLayout;

        TextView infoText;

        YouTubePlayerView youtube_player_view;


        TextView TotleLink;
        TextView time;




        public ViewHolder(View v) {
            super(v);
            containerIn = v.findViewById(R.id.containerIn);
            containerOute = v.findViewById(R.id.containerOute);
            avatar = v.findViewById(R.id.avatar);
            try {
                message1 = v.findViewById(R.id.message1);
                message2 = v.findViewById(R.id.message2);
            } catch (Exception e) {e.printStackTrace();}
            created = v.findViewById(R.id.created);
            statusedMessage = v.findViewById(R.id.statusedMessage);
            imagesMess = v.findViewById(R.id.imagesMess);
            videoThombail = v.findViewById(R.id.videoThombail);
            ImageOrPreloader = v.findViewById(R.id.ImageOrPreloader);
            progressLoadVideo = v.findViewById(R.id.progressLoadVideo);
            myPosisitionPreloader = v.findViewById(R.id.myPosisitionPreloader);
            nameContacts = v.findViewById(R.id.nameContacts);
            phoneContacts = v.findViewById(R.id.phoneContacts);
            buttonPlayPuse = v.findViewById(R.id.buttonPlayPuse);
            seekbar_audio = v.findViewById(R.id.seekbar_audio);
            nameFile = v.findViewById(R.id.nameFile);
            relativeLayout = v.findViewById(R.id.relativeLayout);
            infoText = v.findViewById(R.id.infoText);
            youtube_player_view = v.findViewById(R.id.youtube_player_view);
            TotleLink = v.findViewById(R.id.TotleLink);
            time = v.findViewById(R.id.time);
            messagesBackground = v.findViewById(R.id.messagesBackground);


        }


    }

    /**
     * Shared updater and its Handler; each start removes the old runnable from the old Handler and
     * then replaces both.
     */
    Runnable mUpdateSeekbar;
    Handler mSeekbarUpdateHandler;

    /**
     * Inner AsyncTask that saves a URL's content into public Downloads: doInBackground copies on a
     * worker thread and onPostExecute runs on the main thread. Being an inner class gives it
     * context and notifyDataSetChanged.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // The same folder the bind branches search.
                String dirPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                URL url = new URL(f_url[0]);
                // Only http and https URLs are fetched; any other protocol is turned into an
                // exception and so into the error toast.
                if (!isWebScheme(url.getProtocol())) {
                    throw new MalformedURLException(f_url[0]);
                }

                // The name rule matches the bind branches, which is what makes the saved file
                // findable there.
                String nameFile = f_url[0].substring(f_url[0].lastIndexOf('/') + 1);

                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();
// input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
// Output stream to write file: under a ".part" name first, which the bind branches do not look
// for, so a download cut short or still running is never taken for the file; renamed once whole
                OutputStream output = new FileOutputStream(dirPath + "/" + nameFile + ".part");
                // Copies in 1024-byte reads; count is how many bytes each read returned, and -1
                // marks the end of the stream.
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
// flushing output
                output.flush();
// closing streams
                output.close();
                input.close();
                // renameTo reports failure only by returning false, so it is turned into an
                // exception to reach the same error path.
                if (!new File(dirPath + "/" + nameFile + ".part").renameTo(new File(dirPath + "/" + nameFile))) {
                    throw new IOException("not renamed: " + nameFile);
                }
                return nameFile;

            } catch (Exception e) {
                // doInBackground runs off the main thread, where a Toast cannot be shown, so the
                // message is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Ошибка скачивания", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // A failed download gives null and no refresh, so the rows are not bound again only
            // to start the same failing download once more.
            return null;
        }

        /**
         * Refreshes the list after a download that worked
         **/
        @Override
        protected void onPostExecute(String fileName) {
            if (fileName != null) {
                // notifyDataSetChanged rebinds every visible row, not just the one that asked,
                // since the task only knows the file name and not its row's position.
                notifyDataSetChanged();
            }

        }

    }


}
