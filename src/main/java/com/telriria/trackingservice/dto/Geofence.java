/*
 * Models a geofence for Gson: an id, an owner, a name, Options, a Region and tracked users, with
 * nested types for recipients and per-event notification settings. parseFromJson and toJson both
 * go through Gson, which reads and writes fields directly under their Java names. Each field name
 * is therefore also its JSON key, and renaming a field changes the format. Defaults come from
 * field initializers, which apply when Gson builds an object through a no-arg constructor and a
 * key is absent.
 */
package com.telriria.trackingservice.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class Geofence {

    /**
     * The setters turn null into an empty string and trim other values, and the constructor goes
     * through them too. Recipient has no no-arg constructor, so Gson allocates instances without
     * running any constructor and fills the fields reflectively. Parsed recipients therefore keep
     * their raw, possibly null, values.
     */
    public static class Recipient {
        private String caption;
        private String contact;

        public Recipient(String caption, String contact) {
            setCaption(caption);
            setContact(contact);
        }

        public String getCaption() {
            return caption;
        }

        public String getContact() {
            return contact;
        }
        public void setCaption(String caption) {
            this.caption = caption != null ? caption.trim() : "";
        }

        public void setContact(String contact) {
            this.contact = contact != null ? contact.trim() : "";
        }
    }

    /**
     * recipientDetails has no initializer, so it stays null unless it is set or present in the
     * parsed JSON. Code that iterates it must allow for null.
     */
    public static class MessageConfiguration {
        private String type;
        private List<Recipient> recipientDetails;


        public String getType() {
            return type;
        }

        public List<Recipient> getRecipientDetails() {
            return recipientDetails;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setRecipientDetails(List<Recipient> recipientDetails) {
            this.recipientDetails = recipientDetails;
        }
    }

    /**
     * messageConfigurations starts as an empty list, so a new instance, or a parse whose JSON
     * lacks that key, yields an empty list rather than null.
     */
    public static class NotificationEventData {
        private List<MessageConfiguration> messageConfigurations = new ArrayList<MessageConfiguration>();
        /**
         * This field is package-private but is still serialized, because Gson includes every
         * non-static, non-transient field whatever its visibility. Its JSON key is notify_tracker.
         */
        boolean notify_tracker;

        public NotificationEventData() {
        }

        public List<MessageConfiguration> getMessageConfigurations() {
            return messageConfigurations;
        }

        public boolean isNotify_tracker() {
            return notify_tracker;
        }
        public void setMessageConfigurations(List<MessageConfiguration> messageConfigurations) {
            this.messageConfigurations = messageConfigurations;
        }

        public void setNotify_tracker(boolean notify_tracker) {
            this.notify_tracker = notify_tracker;
        }
    }

    /**
     * Options has only the implicit no-arg constructor, so Gson runs the initializers below and
     * any key missing from the JSON keeps its default. Each notification_data_event_* field is
     * null unless supplied.
     */
    public static class Options {
        /**
         * -1 is the value kept when accuracy_limit is missing from the parsed JSON.
         */
        private int accuracy_limit = -1;
        private int speed_threshold1 = 50;
        private int speed_state_unchanged_counter_threshold = 3;
        private String user_timezone;
        /**
         * 30 * 60 evaluates to 1800. That is the value kept when the JSON has no
         * tracking_started_preceding_pause_sec key.
         */
        private long tracking_started_preceding_pause_sec = 30 * 60;
        private int battery_warning_charge_level = 15;
        private Geofence.NotificationEventData notification_data_event_enter;
        private Geofence.NotificationEventData notification_data_event_leave;
        private Geofence.NotificationEventData notification_data_event_speed_level0;
        private Geofence.NotificationEventData notification_data_event_speed_level1;
        private Geofence.NotificationEventData notification_data_event_tracking_started;
        private Geofence.NotificationEventData notification_data_event_battery_warning;
        private Geofence.NotificationEventData notification_data_event_battery_ok;
        /**
         * Both flags default to false when their keys are missing.
         */
        private boolean deleteGeofenceAfterFirstNotification;
        private boolean removeTrackedUserAfterFirstNotification;

        public int getAccuracy_limit() {
            return accuracy_limit;
        }

        public String getUser_timezone() {
            return user_timezone;
        }

        public long getTracking_started_preceding_pause_sec() {
            return tracking_started_preceding_pause_sec;
        }

        public int getBattery_warning_charge_level() {
            return battery_warning_charge_level;
        }

        public Geofence.NotificationEventData getNotification_data_event_enter() {
            return notification_data_event_enter;
        }

        public Geofence.NotificationEventData getNotification_data_event_leave() {
            return notification_data_event_leave;
        }

        public Geofence.NotificationEventData getNotification_data_event_speed_level0() {
            return notification_data_event_speed_level0;
        }

        public Geofence.NotificationEventData getNotification_data_event_speed_level1() {
            return notification_data_event_speed_level1;
        }

        public Geofence.NotificationEventData getNotification_data_event_tracking_started() {
            return notification_data_event_tracking_started;
        }

        public Geofence.NotificationEventData getNotification_data_event_battery_warning() {
            return notification_data_event_battery_warning;
        }

        public Geofence.NotificationEventData getNotification_data_event_battery_ok() {
            return notification_data_event_battery_ok;
        }

        public boolean isDeleteGeofenceAfterFirstNotification() {
            return deleteGeofenceAfterFirstNotification;
        }

        public boolean isRemoveTrackedUserAfterFirstNotification() {
            return removeTrackedUserAfterFirstNotification;
        }

        public int getSpeed_state_unchanged_counter_threshold() {
            return speed_state_unchanged_counter_threshold;
        }

        public int getSpeed_threshold1() {
            return speed_threshold1;
        }

        public void setAccuracy_limit(int accuracy_limit) {
            this.accuracy_limit = accuracy_limit;
        }

        public void setUser_timezone(String user_timezone) {
            this.user_timezone = user_timezone;
        }

        public void setTracking_started_preceding_pause_sec(long tracking_started_preceding_pause_sec) {
            this.tracking_started_preceding_pause_sec = tracking_started_preceding_pause_sec;
        }

        public void setBattery_warning_charge_level(int battery_warning_charge_level) {
            this.battery_warning_charge_level = battery_warning_charge_level;
        }

        public void setNotification_data_event_enter(Geofence.NotificationEventData notification_data_event_enter) {
            this.notification_data_event_enter = notification_data_event_enter;
        }

        public void setNotification_data_event_leave(Geofence.NotificationEventData notification_data_event_leave) {
            this.notification_data_event_leave = notification_data_event_leave;
        }

        public void setNotification_data_event_speed_level0(Geofence.NotificationEventData notification_data_event_speed_level0) {
            this.notification_data_event_speed_level0 = notification_data_event_speed_level0;
        }

        public void setNotification_data_event_speed_level1(Geofence.NotificationEventData notification_data_event_speed_level1) {
            this.notification_data_event_speed_level1 = notification_data_event_speed_level1;
        }

        public void setNotification_data_event_tracking_started(Geofence.NotificationEventData notification_data_event_tracking_started) {
            this.notification_data_event_tracking_started = notification_data_event_tracking_started;
        }

        public void setNotification_data_event_battery_warning(Geofence.NotificationEventData notification_data_event_battery_warning) {
            this.notification_data_event_battery_warning = notification_data_event_battery_warning;
        }

        public void setNotification_data_event_battery_ok(Geofence.NotificationEventData notification_data_event_battery_ok) {
            this.notification_data_event_battery_ok = notification_data_event_battery_ok;
        }

        public void setDeleteGeofenceAfterFirstNotification(boolean deleteGeofenceAfterFirstNotification) {
            this.deleteGeofenceAfterFirstNotification = deleteGeofenceAfterFirstNotification;
        }

        public void setRemoveTrackedUserAfterFirstNotification(boolean removeTrackedUserAfterFirstNotification) {
            this.removeTrackedUserAfterFirstNotification = removeTrackedUserAfterFirstNotification;
        }

        public void setSpeed_state_unchanged_counter_threshold(int speed_state_unchanged_counter_threshold) {
            this.speed_state_unchanged_counter_threshold = speed_state_unchanged_counter_threshold;
        }

        public void setSpeed_threshold1(int speed_threshold1) {
            this.speed_threshold1 = speed_threshold1;
        }
    }

    /**
     * Gson fills a type string plus centre coordinates and a radius as doubles, each 0.0 when
     * absent. No range or unit checks are made here.
     */
    public static class Region {
        private String type;
        private double center_lat;
        private double center_lon;
        private double radius;

        public double getCenter_lat() {
            return center_lat;
        }

        public double getCenter_lon() {
            return center_lon;
        }

        public double getRadius() {
            return radius;
        }

        public String getType() {
            return type;
        }

        public void setCenter_lat(double center_lat) {
            this.center_lat = center_lat;
        }

        public void setCenter_lon(double center_lon) {
            this.center_lon = center_lon;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * owner_user_id has no getter or setter, but Gson still reads and writes it, so it survives a
     * parse followed by toJson.
     */
    private long id;
    private long owner_user_id;
    /**
     * name starts as an empty string and options as a default Options, so a bare new Geofence() or
     * a parse without these keys gives non-null values for them. region and tracked_users stay
     * null until they are set.
     */
    private String name = "";
    private Geofence.Options options = new Geofence.Options();
    private Geofence.Region region;
    private List<TrackedUser> tracked_users;

    /**
     * Holds one tracked user's username under the JSON key tracked_user_real_username. Gson
     * creates it through the implicit no-arg constructor.
     */
    public static class TrackedUser {
        private String tracked_user_real_username;

        public String getTracked_user_real_username() {
            return tracked_user_real_username;
        }

        public void setTracked_user_real_username(String tracked_user_real_username) {
            this.tracked_user_real_username = tracked_user_real_username;
        }
    }

    /**
     * Builds a fresh Gson on each call and maps the text onto a new Geofence. Malformed text makes
     * Gson throw JsonSyntaxException, and a null content yields null.
     */
    public static Geofence parseFromJson(String content)
    {
        return new Gson().fromJson(content, Geofence.class);
    }

    public Geofence() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Geofence.Options getOptions() {
        return options;
    }

    public Geofence.Region getRegion() {
        return region;
    }

    public List<Geofence.TrackedUser> getTracked_users() {
        return tracked_users;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptions(Geofence.Options options) {
        this.options = options;
    }

    public void setRegion(Geofence.Region region) {
        this.region = region;
    }

    public void setTracked_users(List<Geofence.TrackedUser> tracked_users) {
        this.tracked_users = tracked_users;
    }

    /**
     * Serializes with Gson and re-parses the string, so the keys match what parseFromJson expects.
     * By default Gson leaves out null fields, so an unset region or tracked_users gets no key at
     * all.
     */
    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(this));
    }
}
