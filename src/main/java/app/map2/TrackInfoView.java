/*
 * Inflates a track info panel and a title/subtitle label once, then fills them from a user's
 * profile and a track point on each call, and can draw either into a bitmap. Every call shares the
 * same two view trees, so a returned view shows whatever the latest build call wrote. Rows that
 * one call hides or leaves untouched keep that state until a later call sets them. buildInfoView
 * relies on the static formatDuration and getDirectionName helpers for its time, details and speed
 * rows. Units follow AppConfig.distanceUnit, and the context comes from AppConfig.appContext,
 * which must be set before construction.
 */
package app.map2;

import com.telriria.realtimetracker2.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.Date;

import app.config.AppConfig;
import app.util2.DateFormats;
import tracking.AccuracyLevel;
import tracking.AltitudeReference;
import tracking.UnitSystem;

public class TrackInfoView {
    private View rootView;

    private TextView titleView;
    private TextView flagView;
    private TextView timeView;
    private TextView coordinatesView;
    private TextView altitudeView;
    private TextView distanceView;
    private TextView speedView;
    private TextView countView;
    private TextView durationView;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private View detailsRow;

    private View labelView;
    private TextView titleLabel;
    private TextView subtitleLabel;

    /**
     * Application context from AppConfig, used for inflation, strings and plurals.
     */
    private Context context;

    public TrackInfoView() {
        this.context = AppConfig.appContext;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root has no container layout params; renderToBitmap
        // measures it unconstrained instead.
        rootView = inflater.inflate(R.layout.view_map_track_info_component, null);
        
        titleView = rootView.findViewById(R.id.title);
        flagView = rootView.findViewById(R.id.flag);
        timeView = rootView.findViewById(R.id.time);
        coordinatesView = rootView.findViewById(R.id.coordinates);
        altitudeView = rootView.findViewById(R.id.altitude);
        distanceView = rootView.findViewById(R.id.distance);
        speedView = rootView.findViewById(R.id.speed);
        countView = rootView.findViewById(R.id.count);
        durationView = rootView.findViewById(R.id.duration);
        leftIcon = rootView.findViewById(R.id.leftIcon);
        rightIcon = rootView.findViewById(R.id.rightIcon);
        detailsRow = rootView.findViewById(R.id.detailsRow);
        
        labelView = inflater.inflate(R.layout.view_map_title, null);
        titleLabel = labelView.findViewById(R.id.title);
        subtitleLabel = labelView.findViewById(R.id.subtitle);
    }
    
    /**
     * Maps an azimuth in degrees to one of eight compass names, each covering 45 degrees centred
     * on its point. Negative values get 360 added once, so -100 becomes 260 and reads west; 100
     * reads east, and values from 337.5 up, including 360 and above, read north.
     */
    public static String getDirectionName(Context context, float azimuth) {
        double angle = azimuth < 0 ? azimuth + 360 : azimuth;
        String direction;
        if (angle >= 337.5 || angle < 22.5) {
            direction = context.getString(R.string.direction_north);
        } else if (angle >= 292.5) {
            direction = context.getString(R.string.direction_northwest);
        } else if (angle >= 247.5) {
            direction = context.getString(R.string.direction_west);
        } else if (angle >= 202.5) {
            direction = context.getString(R.string.direction_southwest);
        } else if (angle >= 157.5) {
            direction = context.getString(R.string.direction_south);
        } else if (angle >= 112.5) {
            direction = context.getString(R.string.direction_southeast);
        } else if (angle >= 67.5) {
            direction = context.getString(R.string.direction_east);
        } else if (angle >= 22.5) {
            direction = context.getString(R.string.direction_northeast);
        } else {
            // Reached only for NaN, which fails every comparison above.
            direction = "";
        }
        return direction;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds: 90061 gives 1 day, 1 hour, 1 minute
     * and 1 second, and any nonzero day count wins, so that case shows only the day. showDays
     * picks the short plural resources (time_d, time_h, time_m, time_s) over the long ones, and
     * useAlternatePrefix picks the _last string templates.
     */
    public static String formatDuration(Context context, long seconds, boolean useShortNames, boolean showDays, boolean useAlternatePrefix) {
        String result;
        // The division is already integer, so floor changes nothing; a negative input truncates
        // toward zero, leaving the larger units at zero and the sign on secs.
        int days = (int) Math.floor(seconds / 86400);
        long remaining = seconds - (days * 86400);
        int hours = (int) Math.floor(remaining / 3600);
        remaining -= (hours * 3600);
        int minutes = (int) Math.floor(remaining / 60);
        remaining -= (minutes * 60);
        int secs = (int) remaining;
        if (days > 0) {
            String daysStr = showDays ? context.getResources().getQuantityString(R.plurals.time_d, days, days) : context.getResources().getQuantityString(R.plurals.time_days, days, days);
            result = context.getString(useAlternatePrefix ? R.string.act_days_duration_last : R.string.act_days_duration, daysStr);
        } else if (useShortNames) {
            // only the largest unit, at least one minute
            if (hours > 0) {
                String hrs = showDays ? context.getResources().getQuantityString(R.plurals.time_h, hours, hours) : context.getResources().getQuantityString(R.plurals.time_hours, hours, hours);
                result = context.getString(useAlternatePrefix ? R.string.act_hours_duration_last : R.string.act_hours_duration, hrs);
            } else if (minutes > 0) {
                String mins = showDays ? context.getResources().getQuantityString(R.plurals.time_m, minutes, minutes) : context.getResources().getQuantityString(R.plurals.time_minutes, minutes, minutes);
                result = context.getString(useAlternatePrefix ? R.string.act_minutes_duration_last : R.string.act_minutes_duration, mins);
            } else {
                String time = showDays ? context.getResources().getQuantityString(R.plurals.time_m, 1, 1) : context.getResources().getQuantityString(R.plurals.time_minutes, 1, 1);
                result = context.getString(useAlternatePrefix ? R.string.act_duration_last : R.string.act_duration, time);
            }
        } else {
            // The long form shows at most two units: 3725 seconds gives 1 hour and 2 minutes with
            // the 5 seconds dropped. A zero minor unit is passed as an empty string, and the
            // result is trimmed.
            if (hours > 0) {
                String hrs = showDays ? context.getResources().getQuantityString(R.plurals.time_h, hours, hours) : context.getResources().getQuantityString(R.plurals.time_hours, hours, hours);
                String mins = minutes != 0 ? (showDays ? context.getResources().getQuantityString(R.plurals.time_m, minutes, minutes) : context.getResources().getQuantityString(R.plurals.time_minutes, minutes, minutes)) : "";
                result = context.getString(useAlternatePrefix ? R.string.act_hours_and_minutes_duration_last : R.string.act_hours_and_minutes_duration, hrs, mins).trim();
            } else if (minutes > 0) {
                String mins = showDays ? context.getResources().getQuantityString(R.plurals.time_m, minutes, minutes) : context.getResources().getQuantityString(R.plurals.time_minutes, minutes, minutes);
                String secondsStr = secs != 0 ? (showDays ? context.getResources().getQuantityString(R.plurals.time_s, secs, secs) : context.getResources().getQuantityString(R.plurals.time_seconds, secs, secs)) : "";
                result = context.getString(useAlternatePrefix ? R.string.act_minutes_and_seconds_duration_last : R.string.act_minutes_and_seconds_duration, mins, secondsStr).trim();
            } else {
                // Under a minute the seconds are shown on their own, so an input of zero yields a
                // zero-seconds string.
                String secondsStr = showDays ? context.getResources().getQuantityString(R.plurals.time_s, secs, secs) : context.getResources().getQuantityString(R.plurals.time_seconds, secs, secs);
                result = context.getString(useAlternatePrefix ? R.string.act_seconds_duration_last : R.string.act_seconds_duration, secondsStr);
            }
        }
        return result;
    }
    
    /**
     * Measures with UNSPECIFIED specs so the view takes its content size, lays it out at the
     * origin and draws it into an ARGB_8888 bitmap of that size; a view that measures zero in
     * either direction makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap renderToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A null profile returns the panel exactly as the previous call left it; otherwise trackPoint
     * must not be null. Each row below is shown or hidden by its own test on the track point and
     * profile fields.
     */
    public View buildInfoView(UserProfile userProfile, TrackPoint trackPoint, boolean isMyLocation) {
        if (userProfile == null) {
            return rootView;
        }

        titleView.setText(userProfile.status);

        if (isMyLocation && userProfile.verified) {
            flagView.setText(R.string.appr_validated);
            flagView.setVisibility(View.VISIBLE);
        } else {
            flagView.setVisibility(View.GONE);
        }

        String dateTimeText;
        // For the own location the time row is a running duration: trackPoint.timestamp plus the
        // seconds since userProfile.trackedSince, both read against SystemClock.elapsedRealtime in
        // milliseconds. Other points show trackPoint.duration as epoch milliseconds in the medium
        // date-time format.
        if (isMyLocation) {
            long elapsedTrackedSeconds = (SystemClock.elapsedRealtime() - userProfile.trackedSince) / 1000L;
            String durationText = formatDuration(context, trackPoint.timestamp + elapsedTrackedSeconds, false, true, true);
            dateTimeText = context.getString(R.string.timestamp_live, durationText);
        } else {
            dateTimeText = context.getString(R.string.timestamp_point, DateFormats.dateTimeMedium.format(new Date(trackPoint.duration)));
        }
        timeView.setText(dateTimeText);

        // Longitude fills the first format slot and latitude the second.
        String coordinateText = context.getString(R.string.coordinates_map_format, new Object[]{DateFormats.decimalFormat.format(trackPoint.longitude), DateFormats.decimalFormat.format(trackPoint.latitude)});
        coordinatesView.setText(coordinateText);

        // Positive bearing values are graded by AccuracyLevel and printed rounded as they are for
        // metric, or times 3.28083 for imperial, so 10.0 becomes 10 or 33.
        if (trackPoint.bearing > 0.0) {
            distanceView.setVisibility(View.VISIBLE);
            AccuracyLevel accuracyLevel = AccuracyLevel.forAccuracy((float) trackPoint.bearing);
            // The row is made visible before this test, so a null level leaves it showing the
            // previous call's text.
            if (accuracyLevel != null) {
                String label = context.getString(R.string.label_accuracy, accuracyLevel.getIconLabel(this.context));
                String accuracyValue;
                if (AppConfig.distanceUnit == UnitSystem.Imperial) {
                    accuracyValue = context.getString(R.string.label_distance_imperial, (int) Math.round(trackPoint.bearing * 3.28083));
                } else {
                    accuracyValue = context.getString(R.string.label_distance_metric, (int) Math.round(trackPoint.bearing));
                }
                String distanceText = accuracyValue;
                String text = label + " (" + this.context.getString(R.string.label_accuracy_details, distanceText) + ")";
                distanceView.setText(text);
            }
        } else {
            distanceView.setVisibility(View.GONE);
        }

        // Double.MIN_VALUE is the smallest positive double, so zero and negative altitudes hide
        // the row.
        if (trackPoint.altitude > Double.MIN_VALUE) {
            double altitude;
            String referenceLabel;
            // With the mean sea level setting and a non-null speed, speed supplies the altitude
            // and the label names mean sea level; otherwise altitude is used with the WGS84 label.
            if (
                (AppConfig.locationAltitudeDisplayVariant == AltitudeReference.MEAN_SEA_LEVEL)
                        &&(trackPoint.speed!=null)
            ){
                altitude=trackPoint.speed;
                referenceLabel = AltitudeReference.MEAN_SEA_LEVEL.labelFor(context, false);
            } else {
                altitude=trackPoint.altitude;
                referenceLabel = AltitudeReference.WGS84.labelFor(context, false);
            }

            altitudeView.setVisibility(View.VISIBLE);

            String altitudeText;
            if (AppConfig.distanceUnit == UnitSystem.Imperial) {
                altitudeText = context.getString(R.string.label_altitude_imperial, (int) Math.round(altitude * 3.28083));
            } else {
                altitudeText = context.getString(R.string.label_altitude_metric, (int) Math.round(altitude));
            }

            String fullAltitudeText = altitudeText + " (";
            fullAltitudeText += referenceLabel;
            // A non-null distance is added inside the brackets as an accuracy detail, converted
            // the same way as the altitude.
            if (trackPoint.distance != null) {
                String distanceDetailText;
                if (AppConfig.distanceUnit == UnitSystem.Imperial) {
                    distanceDetailText = context.getString(R.string.label_distance_imperial, (int) Math.round(trackPoint.distance * 3.28083));
                } else {
                    distanceDetailText = context.getString(R.string.label_distance_metric, (int) Math.round(trackPoint.distance));
                }

                fullAltitudeText = fullAltitudeText + ", " + context.getString(R.string.label_accuracy_details, distanceDetailText);
            }
            fullAltitudeText += ")";
            altitudeView.setText(fullAltitudeText);
        } else {
            altitudeView.setVisibility(View.GONE);
        }

        // A heading of -1 or below hides the speed row; otherwise it is multiplied by 3.6 for
        // metric or 2.2369 for imperial and rounded, so 10 becomes 36 or 22.
        if (trackPoint.heading > -1.0F) {
            speedView.setVisibility(View.VISIBLE);
            String speedText;
            // A non-negative accuracy adds its rounded value and its compass name from
            // getDirectionName; for example, 100 reads east.
            if (trackPoint.accuracy >= 0.0F) {
                if (AppConfig.distanceUnit == UnitSystem.Metric) {
                    speedText = context.getString(R.string.timeline_speed_metric_accuracy, (int) Math.round(trackPoint.heading * 3.6), Math.round(trackPoint.accuracy), getDirectionName(context, trackPoint.accuracy));
                } else {
                    speedText = context.getString(R.string.timeline_speed_imperial_accuracy, (int) Math.round(trackPoint.heading * 2.2369), Math.round(trackPoint.accuracy), getDirectionName(context, trackPoint.accuracy));
                }
            } else if (AppConfig.distanceUnit == UnitSystem.Metric) {
                speedText = context.getString(R.string.timeline_speed_metric, (int) Math.round(trackPoint.heading * 3.6));
            } else {
                speedText = context.getString(R.string.timeline_speed_imperial, (int) Math.round(trackPoint.heading * 2.2369));
            }

            speedView.setText(speedText);
        } else {
            speedView.setVisibility(View.GONE);
        }

        // The details row needs both the own location and a maxAccuracy of 0 or more, and that
        // value feeds the count text.
        if (isMyLocation && userProfile.maxAccuracy > -1) {
            detailsRow.setVisibility(View.VISIBLE);
            countView.setText(context.getString(R.string.label_accuracy_counts, userProfile.maxAccuracy));

            // trackedUntil uses the same elapsedRealtime milliseconds as trackedSince. The elapsed
            // seconds are added to startTimestamp before formatting.
            long elapsedUntilSeconds = (SystemClock.elapsedRealtime() - userProfile.trackedUntil) / 1000L;
            String durationText;
            // Float.MIN_VALUE marks a missing speed and selects the template without it; imperial
            // applies speed * 9 / 5 + 32 before rounding, so 20 shows as 68. formatDuration runs
            // with useShortNames, so only the largest unit appears.
            if (userProfile.speed != Float.MIN_VALUE) {
                if (AppConfig.distanceUnit == UnitSystem.Imperial) {
                    durationText = context.getString(R.string.json_duration_us, Math.round(userProfile.speed * 9.0F / 5.0F + 32.0F),
                            formatDuration(context, userProfile.startTimestamp + elapsedUntilSeconds, true, true, true));
                } else {
                    durationText = context.getString(R.string.json_duration, Math.round(userProfile.speed),
                            formatDuration(context, userProfile.startTimestamp + elapsedUntilSeconds, true, true, true));
                }
            } else {
                durationText = context.getString(R.string.json_duration_ns,
                        formatDuration(context, userProfile.startTimestamp + elapsedUntilSeconds, true, true, true));
            }
            durationView.setText(" " + durationText);

            // pending true shows only the left icon, false shows only the right one, and null
            // hides both.
            leftIcon.setVisibility((userProfile.pending!=null)&&userProfile.pending ? View.VISIBLE : View.GONE);
            rightIcon.setVisibility((userProfile.pending==null)||userProfile.pending ? View.GONE : View.VISIBLE);
        } else {
            detailsRow.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Reuses the single label view, so a view returned earlier also shows these new texts.
     */
    public View buildLabelView(String title, String subtitle) {
        titleLabel.setText(title);
        subtitleLabel.setText(subtitle);
        return labelView;
    }

    /**
     * Fills the shared panel and takes a snapshot of it; the bitmap does not change when later
     * calls refill the panel.
     */
    public Bitmap renderInfoBitmap(UserProfile userProfile, TrackPoint trackPoint, boolean isMyLocation) {
        return renderToBitmap(buildInfoView(userProfile, trackPoint, isMyLocation));
    }

    /**
     * Fills the shared label view and takes a snapshot of it in the same way.
     */
    public Bitmap renderLabelBitmap(String title, String subtitle) {
        return renderToBitmap(buildLabelView(title, subtitle));
    }
}
