/*
 * Binds one programme row: the title and time range always, and the HTML description, formatted
 * duration and poster only when the programme is expanded. The record and play buttons forward
 * clicks to the first and second handlers passed to bindData, and the decorator, if one is given,
 * runs last. The poster is the narrowest image at least as wide as a dimension resource. Failing
 * that it is the widest image, and failing that the channel's logo. The getters expose the views
 * found by initViews, and the adapter passes this holder to its decorator.
 */
package com.calvezo.app.adapter.tvguide;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.tvguide.Image;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.widget.ListImageView;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.view.roboto.TextView;
import com.calvezo.view.util.TextViewUtils;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class TvGuideListItemViewHolder extends AbstractViewHolder<Programme> {

    private final Context mContext;
    private final int mChannelId;

    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayImageOptions;

    /**
     * Target poster width in pixels, read from a dimension resource.
     */
    private final int mProgrammePosterMaxWidth;

    private ListImageView mRecordButton;
    private ListImageView mPlayButton;
    private TextView mOnNowText;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mTimeText;
    private TextView mDurationText;
    private ImageView mProgrammePoster;

    public TvGuideListItemViewHolder(View view, Context context, int channelId) {
        super(view);
        mContext = context;
        mChannelId = channelId;
        mImageLoader = ImageLoaderUtils.getInstance(context);
        mDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.image_stub);
        Resources resources = context.getResources();
        mProgrammePosterMaxWidth = resources.getDimensionPixelSize(R.dimen.tv_guide_poster_max_width);
    }

    @Override
    protected void initViews(View view) {
        mRecordButton = (ListImageView)view.findViewById(R.id.tv_guide_record_button);
        mPlayButton = (ListImageView)view.findViewById(R.id.tv_guide_play_button);
        mOnNowText = (TextView)view.findViewById(R.id.tv_guide_onnow_text);
        mTitle = (TextView)view.findViewById(R.id.tv_guide_title_text);
        mDescription = (TextView)view.findViewById(R.id.tv_guide_description_text);
        mTimeText = (TextView)view.findViewById(R.id.tv_guide_time_text);
        mDurationText = (TextView)view.findViewById(R.id.tv_guide_duration_text);
        mProgrammePoster = (ImageView)view.findViewById(R.id.tv_guide_programme_poster);
    }

    @Override
    protected void bindData(Programme data, ViewItemDecorator decorator, final UserInteractionHandler... handlers) {
        // The "on now" text is made all caps each time a row is bound.
        TextViewUtils.setAllCaps(mOnNowText);

        // The listeners are replaced on every bind, so a recycled row fires the handlers of the
        // programme it currently shows.
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the handler is missing or null, the click does nothing.
                if (handlers != null && handlers.length >= 1 && handlers[0] != null) {
                    handlers[0].handle();
                }
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handlers != null && handlers.length >= 2 && handlers[1] != null) {
                    handlers[1].handle();
                }
            }
        });

        mTitle.setText(data.getTitle());

        // Only expanded rows show the description, duration and poster, so collapsed rows skip the
        // HTML parsing and the image load.
        if (data.isExpanded()) {
            mDescription.setText(Html.fromHtml(data.getDescription()), TextView.BufferType.SPANNABLE);
        }

        // The format follows the device's 12/24-hour setting, giving a range such as "20:00 -
        // 21:30".
        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(mContext);
        mTimeText.setText(dateFormat.format(data.getStartTime()) + " - " +
                dateFormat.format(data.getEndTime()));

        if (data.isExpanded()) {
            // The duration string resource is parsed as HTML, so markup in that resource is
            // rendered.
            Spanned duration = Html.fromHtml(mContext.getString(R.string.tvguide_duration,
                    data.getDurationFormatted()));
            mDurationText.setText(duration);
        }

        if (data.isExpanded()) {
            mImageLoader.displayImage(getPosterUrl(data), mProgrammePoster, mDisplayImageOptions);
        }

        // The decorator runs after every field is set, so its changes are not overwritten by this
        // bind.
        if (decorator != null) {
            decorator.decorate();
        }
    }

    /**
     * Returns null when the programme has no usable image and either the channel lookup finds
     * nothing or the channel has no logo.
     */
    private String getPosterUrl(Programme data) {
        // finding appropriate image for programme from availables
        final Image poster = findPosterFit(mProgrammePosterMaxWidth, data.getImages());
        String imageUrl;

        if (poster != null) {
            imageUrl = poster.getUrl();
        } else {
            // Looks up the channel id given at construction, not the programme's own channel.
            final Channel channel = CalveZoTV.getChannel(mChannelId);
            imageUrl = (channel != null) ? channel.getLogo106by106() : null;
        }

        return imageUrl;
    }

    /**
     * Finds appropriate poster for a given programme
     *
     * @param fit max width of the needed poster
     * @param images images to find fit from
     * @return appropriate poster image
     */
    private Image findPosterFit(int fit, List<Image> images) {
        Image result;

        if (images == null || images.isEmpty()) {
            result = null;
        } else {
            Comparator<Image> comparator = new Comparator<Image>() {
                @Override
                public int compare(Image lhs, Image rhs) {
                    return  Integer.valueOf(lhs.getWidth()).compareTo(Integer.valueOf(rhs.getWidth()));
                }
            };

            // The comparator compares widths only, so the TreeSet treats images of equal width as
            // equal and keeps only the first one of each width.
            TreeSet<Image> imageTreeSet  = new TreeSet<Image>(comparator);
            imageTreeSet.addAll(FluentIterable
                    .from(images)
                    .filter(Predicates.notNull())
                    .toList());

            result = null;
            // The set is iterated in ascending width, so the first match is the narrowest image
            // that fills the target. For example, with fit 300 and widths 120, 280, 480 and 720,
            // the image of width 480 is chosen.
            for (Image current : imageTreeSet) {
                if (current.getWidth() >= fit) {
                    result = current;
                    break;
                }
            }

            // A list of null images leaves the set empty, and no image is found.
            if (result == null && !imageTreeSet.isEmpty()) {
                // If no image is wide enough, the widest one is used. For example, with fit 800
                // and the same widths, the image of width 720 is chosen.
                result = imageTreeSet.last();
            }
        }

        return result;
    }

    public ListImageView getRecordButton() {
        return mRecordButton;
    }

    public ListImageView getPlayButton() {
        return mPlayButton;
    }

    public TextView getOnNowTextView() {
        return mOnNowText;
    }

    public TextView getTitleTextView() {
        return mTitle;
    }

    public TextView getDescriptionTextView() {
        return mDescription;
    }

    public TextView getTimeTextView() {
        return mTimeText;
    }

    public TextView getDurationTextView() {
        return mDurationText;
    }

    public ImageView getProgrammePosterImageView() {
        return mProgrammePoster;
    }
}
