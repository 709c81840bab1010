/*
 * Holds one media post: its text, media and thumbnail paths, comment and like arrays with their
 * counts, creation text, id, author name and avatar, and a myLike flag. Media and thumbnail are
 * stored relative and joined with a base only when read. Only title, description, media_url,
 * thumbnail, myLike and likesCount have setters, so the other fields stay as constructed.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONArray;

public class MediaObject {
        private String title;
        private String media_url;
        private String thumbnail;
        private String description;
        private String type;

        private String avatarURL;
        private String frameURL;
        private String mediaURL;

        private JSONArray comments;
        private int commentsCount;
        private String created;
        private int id;
        private JSONArray likes;
        private  int likesCount;
        /**
         * myLike is a boxed Boolean and may be null. Code that tests it as a boolean unboxes it
         * and would throw.
         */
        private Boolean myLike;
        private String avatar;
        private String userName;

        public MediaObject(String title, String media_url, String thumbnail, String description, String type,  String avatarURL, String frameURL, String mediaURL, JSONArray comments, int commentsCount, String created, int id, JSONArray likes, int likesCount, Boolean myLike, String avatar, String userName){

            this.title = title;
            this.media_url = media_url;
            this.thumbnail = thumbnail;
            this.description = description;
            this.type = type;

            this.avatarURL = avatarURL;
            this.frameURL = frameURL;
            this.mediaURL = mediaURL;
            this.comments = comments;
            this.commentsCount = commentsCount;
            this.created = created;
            this.id = id;
            this.likes = likes;
            this.likesCount = likesCount;
            this.myLike = myLike;
            this.avatar = avatar;
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }


        public String getAvatar() {
            return avatar;
        }


        public Boolean getMyLike() {
            return myLike;
        }

        public void setMyLike(Boolean myLike) {
            this.myLike = myLike;
        }

        /**
         * likesCount is kept separately from the likes array, so changing it through setLikesCount
         * leaves getLikes unchanged.
         */
        public int getLikesCount() {
            return likesCount;
        }

        public void setLikesCount(int likesCount) {
            this.likesCount = likesCount;
        }

        public JSONArray getLikes() {
            return likes;
        }

        public int getId() {
            return id;
        }


        public String getCreated() {
            return created;
        }

        public int getCommentsCount() {
            return commentsCount;
        }

        public JSONArray getComments() {
            return comments;
        }


        public String getMediaURL(){
            return mediaURL;
        }

        public String getFrameURL(){
            return frameURL;
        }

        public String getAvatarURL() {
            return avatarURL;
        }


        public String getType() {
            return type;
        }


        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }


        /**
         * Joins the base and the stored path by plain string concatenation: base a/ and path b.mp4
         * give a/b.mp4. A null base or path appears as the text null in the result.
         */
        public String getMedia_url() {
            return mediaURL + media_url;
        }

        /**
         * Stores the path relative, as the constructor does; the getter adds mediaURL once.
         */
        public void setMedia_url(String media_url) {
            this.media_url = media_url;
        }


        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


        /**
         * Uses frameURL as the base, not mediaURL, so thumbnails and media can have different
         * bases. setThumbnail likewise stores only the part after that base.
         */
        public String getThumbnail() {
            return frameURL + thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }
