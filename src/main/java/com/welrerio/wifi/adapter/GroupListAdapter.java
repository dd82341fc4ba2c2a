/*
 * Feeds a two-level expandable list whose sections are GroupLayoutItem entries, each holding
 * scenes, devices or device groups according to its layoutType. getGroupView draws the optional
 * section header. getChildView inflates one of three row layouts and hands it to bindSceneRow,
 * bindDeviceView or bindGroupView, which keep their view lookups in a holder stored in the view
 * tag. Row taps become GroupActionListener calls through small private handlers that skip the call
 * when no listener was given. Scene thumbnails load off the main thread through RxJava, share one
 * in-memory LruCache, and are cancelled when a recycled view is rebound, while the theme number
 * read from AppSettings picks text colours and icon variants.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.devicehttp.ThumbnailLoader;
import core.bitmap.util.ImageUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class GroupListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private GroupActionListener listener;
    private List<GroupLayoutItem> groups;
    private Context context;
    /**
     * Theme number from the AppTheme setting: 2 selects the dark colour set, 3 the light set, and
     * any other value the default set; header indicators use white icons for 1 and 2 and black
     * icons otherwise. Only the constructor and refreshTheme update it.
     */
    private int themeStyle = 1;
    /**
     * One eighth of the maximum heap in bytes, passed as the thumbnail cache capacity; a 256 MB
     * heap gives 33,554,432.
     */
    private int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * Scaled scene thumbnails keyed by the scene's image path, filled from the IO thread in
     * loadSceneThumbnail and cacheThumbnail and kept for the adapter's lifetime.
     */
    private LruCache<String, Bitmap> thumbnailCache;
    /**
     * When true, every bound section header shows its progress spinner; only setShowProgress
     * changes it.
     */
    private boolean showProgress = false;

    /**
     * Caches the four views of a group row so that rebinding a recycled row skips findViewById.
     */
    private static class GroupViewHolder {
        View layout;
        TextView nameText;
        ImageButton powerButton;
        ImageView iconView;

        private GroupViewHolder(View view) {
            this.layout = view.findViewById(R.id.list_item_main_groups_itemLayout);
            this.nameText = view.findViewById(R.id.list_item_main_groups_tvName);
            this.powerButton = view.findViewById(R.id.list_item_main_groups_power);
            this.iconView = view.findViewById(R.id.list_item_main_groups_Icon);
        }

        /**
         * Reuses the holder stored in the view tag, or creates and stores one on the first bind of
         * a freshly inflated row. The cast relies on getChildType, so that a recycled view only
         * comes back to rows of the same layout.
         */
        private static GroupViewHolder obtain(View view) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (holder != null) {
                return holder;
            }
            holder = new GroupViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Views of a device row; the progress bar takes the power button's place while the device is
     * connecting.
     */
    private static class DeviceViewHolder {
        TextView detailText;
        View layout;
        TextView nameText;
        ImageButton powerButton;
        ProgressBar progressBar;
        ImageView iconView;

        private DeviceViewHolder(View view) {
            this.layout = view.findViewById(R.id.list_item_main_devices_itemLayout);
            this.nameText = view.findViewById(R.id.list_item_main_devices_tvName);
            this.detailText = view.findViewById(R.id.list_item_main_devices_tvDetailed);
            this.powerButton = view.findViewById(R.id.list_item_main_devices_power);
            this.iconView = view.findViewById(R.id.list_item_main_devices_Icon);
            this.progressBar = view.findViewById(R.id.list_item_main_devices_progressBar);
        }

        private static DeviceViewHolder obtain(View view) {
            DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
            if (holder != null) {
                return holder;
            }
            holder = new DeviceViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Holds both halves of a scenes row, which shows two scenes side by side; each half has a
     * circular image and a fallback text shown when no image is available.
     */
    private static class SceneViewHolder {
        TextView defaultText1;
        TextView defaultText2;
        View layout1;
        View layout2;
        TextView nameText1;
        TextView nameText2;
        CircleImageView icon1;
        CircleImageView icon2;

        private SceneViewHolder(View view) {
            this.nameText1 = view.findViewById(R.id.list_item_main_scenes_textView1);
            this.nameText2 = view.findViewById(R.id.list_item_main_scenes_textView2);
            this.defaultText1 = view.findViewById(R.id.tv_default);
            this.defaultText2 = view.findViewById(R.id.tv_default2);
            this.layout1 = view.findViewById(R.id.list_item_main_scenes_itemLayout1);
            this.layout2 = view.findViewById(R.id.list_item_main_scenes_itemLayout2);
            this.icon1 = view.findViewById(R.id.list_item_main_scenes_Icon1);
            this.icon2 = view.findViewById(R.id.list_item_main_scenes_Icon2);
        }

        private static SceneViewHolder obtain(View view) {
            SceneViewHolder holder = (SceneViewHolder) view.getTag();
            if (holder != null) {
                return holder;
            }
            holder = new SceneViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Receives every user action the adapter forwards; in the power callbacks, turnOn is the state
     * being requested, already inverted from the state the row shows.
     */
    public interface GroupActionListener {
        void onDeviceLongPress(BaseDeviceInfo dev);

        void onDeviceClick(BaseDeviceInfo dev);

        void onDevicePowerClick(BaseDeviceInfo dev, boolean turnOn);

        void onDevicePowerLongPress(BaseDeviceInfo dev, boolean turnOn);

        void onGroupClick(DeviceGroup g);

        void onGroupLongPress(DeviceGroup g);

        void onGroupPowerClick(DeviceGroup g, boolean turnOn);

        void onGroupPowerLongPress(DeviceGroup g, boolean turnOn);

        void onSceneClick(SceneItem s);

        void onSceneLongPress(SceneItem s);
    }

    /**
     * Stores the spinner flag and redraws, so every visible header picks it up.
     */
    public void setShowProgress(boolean value) {
        this.showProgress = value;
        notifyDataSetChanged();
    }

    /**
     * Reads the current theme and builds the thumbnail cache. The list is held by reference, so
     * callers change it in place and then call notifyDataSetChanged.
     */
    public GroupListAdapter(Context context, List<GroupLayoutItem> groups, GroupActionListener listener) {
        this.themeStyle = AppSettings.getInstance().getInt("AppTheme", 1);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
        this.listener = listener;
        this.thumbnailCache = new LruCache<>(this.cacheSize);
    }

    /**
     * Rereads the theme after a settings change and rebinds all rows so that text colours and
     * header icons follow it.
     */
    public void refreshTheme() {
        this.themeStyle = AppSettings.getInstance().getInt("AppTheme", 1);
        notifyDataSetChanged();
    }

    /**
     * Returns the raw item at childPosition; in scene sections this index counts scenes, not the
     * two-scene rows that getChildrenCount reports.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return (this.groups.get(groupPosition)).items.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Android requires a value from 0 to getChildTypeCount() minus 1, so each layoutType's view
     * type must fall in 0 to 2; this keeps recycled scene, device and group rows apart.
     */
    public int getChildType(int groupPosition, int childPosition) {
        return (this.groups.get(groupPosition)).layoutType.getViewType();
    }

    public int getChildTypeCount() {
        return 3;
    }

    /**
     * Inflates a row for the section's layout type only when no recycled view is offered, then
     * binds it. In scene sections childPosition is a row number, which bindSceneRow turns into the
     * scenes at twice that index and the one after. A layout type other than the three handled
     * returns convertView unchanged.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupLayoutItem item = this.groups.get(groupPosition);
        if (childPosition < item.items.size()) {
            if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item_main_scenes, null);
                }
                bindSceneRow(convertView, item, childPosition);
            } else if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {
                BaseDeviceInfo dev = (BaseDeviceInfo) item.items.get(childPosition);
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item_main_devices, null);
                }
                bindDeviceView(convertView, dev);
            } else if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group) {
                DeviceGroup grp = (DeviceGroup) item.items.get(childPosition);
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item_main_groups, null);
                }
                bindGroupView(convertView, grp, childPosition);
            }
        }
        return convertView;
    }

    /**
     * Rounds the scene count up to whole rows: 5 scenes give 2 + 1 = 3 rows, 4 give 2, and 0 give
     * 0. Every other section type returns one row per item, so the two remaining branches give the
     * same result.
     */
    public int getChildrenCount(int groupPosition) {
        GroupLayoutItem item = this.groups.get(groupPosition);
        int count = 0;
        // Scenes are shown two per row
        if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
            count = item.items.size();
            if (count % 2 == 0) {
                return count / 2;
            }
            return (count / 2) + 1;
        } else if (item.layoutType != GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {
            return item.items.size();
        } else {
            return item.items.size();
        }
    }

    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    /**
     * The header layout is chosen from showHeader only when a view is inflated; sections without a
     * header get the empty parent layout and are not bound.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupLayoutItem item = this.groups.get(groupPosition);
        if (convertView == null) {
            convertView = this.inflater.inflate(item.showHeader ? R.layout.list_item_main_parent : R.layout.list_item_main_parent_null, null);
        }
        if (item.showHeader) {
            bindParentView(item, isExpanded, convertView);
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returning false leaves taps to the click listeners set on each row's inner layouts and
     * buttons.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * The third argument is the row index, so row 2 shows scenes 4 and 5. The first half is always
     * filled. On the last row of an odd-sized list the second half is hidden with INVISIBLE, which
     * keeps its space. Both halves send the same listener calls.
     */
    protected void bindSceneRow(View view, GroupLayoutItem item, int groupPosition) {
        List<?> scenes = item.items;
        SceneViewHolder holder = SceneViewHolder.obtain(view);
        int sceneIndex = groupPosition * 2;
        SceneItem s = (SceneItem) scenes.get(sceneIndex);
        holder.nameText1.setText(s.getSceneName());
        bindSceneImage(s,holder.icon1, holder.defaultText1);
        holder.layout1.setOnClickListener(v -> onSceneClick(s, v));
        holder.layout1.setOnLongClickListener(v -> onSceneLongClick(s, v));
        if (sceneIndex + 1 < scenes.size()) {
            holder.layout2.setVisibility(View.VISIBLE);
            SceneItem s2 = (SceneItem) scenes.get(sceneIndex + 1);
            bindSceneImage(s2,holder.icon2, holder.defaultText2);
            holder.nameText2.setText(s2.getSceneName());
            holder.layout2.setOnClickListener(v -> onSceneThumbClick(s2, v));
            holder.layout2.setOnLongClickListener(v -> onSceneThumbLongClick(s2, v));
            return;
        }
        holder.layout2.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels any load still running for this image view, using the Disposable kept in its tag, so
     * that a slow load for an earlier scene cannot land on a recycled row. With an image path,
     * loading runs on the IO scheduler and the result is shown on the main thread, and any error
     * falls back to the scene's default icon text. Without a path the text is shown at once.
     */
    private void bindSceneImage(SceneItem item, CircleImageView imageView, TextView textView) {
        Object previous = imageView.getTag();
        if (previous instanceof Disposable) {
            ((Disposable) previous).dispose();
        }
        if(!TextUtils.isEmpty(item.getImagePath())) {
            imageView.setTag(Observable.create(emitter -> loadSceneThumbnail(item, imageView, textView, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(v -> {
                        textView.setVisibility(View.GONE);
                        imageView.setImageBitmap((Bitmap) v);
                        imageView.setVisibility(View.VISIBLE);
                    }, t -> {
                        imageView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(item.getDefaultIconText(true));
                    }));
        }else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.getDefaultIconText(true));
        }
    }

    /**
     * Runs on the IO thread. A cache hit is emitted as it is. Otherwise the scene loads its own
     * image, which is scaled to 200 by 200, cached under the image path and emitted. When nothing
     * loads and the image source differs from the path, the source is downloaded to the path and
     * handed to cacheThumbnail. When the two match there is nothing left to try, so an error is
     * raised and the caller shows the default text.
     */
    private void loadSceneThumbnail(SceneItem item, CircleImageView imageView, TextView textView, ObservableEmitter emitter) {
        Bitmap bitmap=thumbnailCache.get(item.getImagePath());
        if(bitmap==null) {
            bitmap = item.loadImage(context);
            if (bitmap!=null){
                bitmap=ImageUtil.scaleBitmap(bitmap, 200.0F, 200.0F);
                thumbnailCache.put(item.getImagePath(), bitmap);
                emitter.onNext(bitmap);
            }
            else {
                if (!item.getImageSource().equalsIgnoreCase(item.getImagePath()))
                    ThumbnailLoader.downloadSceneImage(item.getImageSource(), item.getImagePath()).subscribe(v -> {
                        cacheThumbnail(item, emitter,v);
                    }, v -> {
                        // Errors are only sent while the subscriber is still attached, because the
                        // row may have been rebound and its load disposed.
                        if (!emitter.isDisposed()) {
                            emitter.onError(v);
                        }
                    });
                else {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new Exception());
                    }
                }
            }
        }else
            emitter.onNext(bitmap);
    }

    /**
     * Scales the downloaded bitmap to 200 by 200, caches it under the image path and emits it; a
     * null download emits nothing.
     */
    private void cacheThumbnail(SceneItem item, ObservableEmitter emitter, Bitmap bitmap) {
        if (bitmap != null) {
                Bitmap b = ImageUtil.scaleBitmap(bitmap, 200.0F, 200.0F);
                thumbnailCache.put(item.getImagePath(), b);
                emitter.onNext(b);
        }
    }

    /**
     * Sets the name, detail and icon, then the power area from the connection status. A hidden
     * power control hides both the button and the spinner and returns before any listener is set.
     * Connecting shows only the spinner. Any status other than OffLine shows the button with the
     * current power image, and OffLine hides both. A null DeviceState draws the button as off.
     */
    private void bindDeviceView(View view, BaseDeviceInfo dev) {
        DeviceViewHolder holder = DeviceViewHolder.obtain(view);
        applyContentTextColor(holder.nameText, holder.detailText);
        holder.nameText.setText(dev.getName());
        DeviceState ds = dev.getDeviceState();
        bindDeviceIcon(holder.iconView, dev);
        if (dev.isPowerControlHidden()) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);
            return;
        } else if (dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);
        } else if (dev.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OffLine) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.VISIBLE);
            boolean b = false;
            if (ds != null) {
                b = dev.isPowerOn();
            }
            setPowerButtonImage(holder.powerButton, b);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);
        }
        holder.powerButton.setOnClickListener(v -> onDeviceClick(ds, dev, v));
        // The long-press listener is cleared when the device does not support it, so that a
        // recycled row does not keep the one from the device it showed before.
        if (dev.canLongPressPower()) {
            holder.powerButton.setOnLongClickListener(v -> onDeviceLongClick(ds, dev, v));
        } else {
            holder.powerButton.setOnLongClickListener(null);
        }
        holder.layout.setOnClickListener(v -> onDeviceItemClick(dev, v));
        holder.layout.setOnLongClickListener(v -> onDeviceItemLongClick(dev, v));
        holder.detailText.setText(dev.getDetailText());
    }

    /**
     * Gives every view passed in the content text colour for the current theme: 2 uses the dark
     * colour, 3 the light one, and any other value the default.
     */
    private void applyContentTextColor(TextView... views) {
        if (2 == this.themeStyle) {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.dark_ContentTextColor1));
            }
        } else if (3 == this.themeStyle) {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.light_ContentTextColor1));
            }
        } else {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.ContentTextColor1));
            }
        }
    }

    /**
     * Titles the row with the group name and device count, as in Lamps (3). An unavailable group
     * hides its power button and greys its icon; otherwise the button shows off or on. Power
     * callbacks receive the opposite of what is shown, so tapping an on group asks for off, while
     * an unavailable or off group asks for on.
     */
    private void bindGroupView(View view, DeviceGroup grp, final int postion) {
        GroupViewHolder holder = GroupViewHolder.obtain(view);
        holder.nameText.setText(grp.getName() + " (" + grp.getDevices().size() + ")");
        applyContentTextColor(holder.nameText);
        boolean turnOn = false;
        if (!grp.isAvailable()) {
            holder.powerButton.setVisibility(View.INVISIBLE);
            setPowerButtonImage(holder.powerButton, false);
            holder.iconView.setColorFilter(Color.rgb(128, 128, 128));
        } else if (grp.isPoweredOff()) {
            holder.powerButton.setVisibility(View.VISIBLE);
            setPowerButtonImage(holder.powerButton, false);
            holder.iconView.setColorFilter(Color.TRANSPARENT);
        } else {
            turnOn = true;
            holder.powerButton.setVisibility(View.VISIBLE);
            setPowerButtonImage(holder.powerButton, true);
            holder.iconView.setColorFilter(Color.TRANSPARENT);
        }
        boolean finalTurnOn = !turnOn;
        holder.powerButton.setOnClickListener(v->onGroupPowerClick(grp,finalTurnOn,v));
        if (BaseDeviceInfo.supportsLongPressPower(grp.getDeviceType())) {
            holder.powerButton.setOnLongClickListener(v -> onGroupPowerLongClick(grp, finalTurnOn, v));
        } else {
            holder.powerButton.setOnLongClickListener(null);
        }
        holder.layout.setOnClickListener(v -> onGroupItemClick(grp, v));
        // postion is the row's index within its section, which onGroupItemLongClick uses to treat
        // the first group differently.
        holder.layout.setOnLongClickListener(v -> onGroupItemLongClick(postion,grp, v));
    }

    /**
     * Binds a header. The section icon follows the layout type and the spinner follows
     * showProgress. The indicator shows an expand or a chevron icon by expanded state, white for
     * themes 1 and 2 and black otherwise. The count is the number of items, so a section with 5
     * scenes shows (5) although it has 3 rows.
     */
    private void bindParentView(GroupLayoutItem item, boolean isExpanded, View view) {
        ImageView iconImageView;
        TextView nameText = view.findViewById(R.id.list_item_main_parent_textView);
        ImageView groupIndicator = view.findViewById(R.id.list_item_main_parent_groupIndicator);
        iconImageView = view.findViewById(R.id.list_item_main_parent_imageView);
        TextView tvCount = view.findViewById(R.id.list_item_main_parent_tvCount);
        ProgressBar progressBar = view.findViewById(R.id.list_item_main_parent_progressBar);
        applyTitleTextColor(tvCount, nameText);
        if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
            iconImageView.setImageResource(R.drawable.icon_scene_parent);
        } else if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {
            iconImageView.setImageResource(R.drawable.icon_device_parent);
        }else if (item.layoutType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group) {
            iconImageView.setImageResource(R.drawable.icon_grouo_parent);
        }

        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
        int imageResId=-1;
        if (isExpanded) {
            if(themeStyle==1||themeStyle==2){
                imageResId=R.drawable.ic_expand_more_white_24dp;
            }else {
                imageResId=R.drawable.ic_expand_more_black_24dp;
            }
        } else if(themeStyle==1||themeStyle==2){
            imageResId=R.drawable.ic_chevron_right_white_24dp;
        }else {
            imageResId=R.drawable.ic_chevron_right_black_24dp;
        }
        groupIndicator.setImageResource(imageResId);
        nameText.setText(item.title);
        tvCount.setText("(" + item.items.size() + ")");
    }

    /**
     * Tints the icon with the device's own colour only when it has a DeviceState and is neither
     * Connecting nor OffLine; otherwise the tint is grey (128, 128, 128).
     */
    private void bindDeviceIcon(ImageView view, BaseDeviceInfo dev) {
        view.setImageResource(dev.getIconResId());
        int color = Color.rgb(128, 128, 128);
        if (dev.getDeviceState() != null
                && !(dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting || dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine)) {
            color = dev.getIconColor();
        }
        view.setColorFilter(color);
    }

    /**
     * Reads the theme setting on every call instead of using themeStyle, so it follows the stored
     * setting even before refreshTheme runs. Themes 1 and 2 use the black icon variants, the
     * others the white ones.
     */
    private void setPowerButtonImage(ImageButton powerButton, boolean turnOn) {
        int theme = AppSettings.getInstance().getInt("AppTheme", 1);
        int res = R.drawable.icon_power_off_white;
        if (turnOn) {
            if (theme == 1 || theme == 2) {
                res = R.drawable.icon_power_on_black;
            } else {
                res = R.drawable.icon_power_on_white;
            }
        } else if (theme == 1 || theme == 2) {
            res = R.drawable.icon_power_off_black;
        } else {
            res = R.drawable.icon_power_off_white;
        }
        powerButton.setImageResource(res);
    }

    private void applyTitleTextColor(TextView... views) {
        if (2 == this.themeStyle) {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.dark_TitleTextColor));
            }
        } else if (3 == this.themeStyle) {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.light_TitleTextColor));
            }
        } else {
            for (TextView view : views) {
                view.setTextColor(context.getResources().getColor(R.color.TitleTextColor));
            }
        }
    }

    /**
     * Asks for the opposite of the device's power state read at tap time. When the DeviceState
     * captured at bind time was null, it asks for off.
     */
    private void onDeviceClick(DeviceState ds, BaseDeviceInfo dev, View v) {
        if (this.listener != null) {
            boolean turnOn = false;
            if (ds != null) {
                turnOn = !dev.isPowerOn();
            }
            this.listener.onDevicePowerClick(dev, turnOn);
        }
    }

    /**
     * Sends the same power request as a tap to the long-press callback; returning true consumes
     * the event, so no click follows.
     */
    private boolean onDeviceLongClick(DeviceState ds, BaseDeviceInfo dev, View v) {
        if (this.listener != null) {
            boolean turnOn = false;
            if (ds != null) {
                turnOn = !dev.isPowerOn();
            }
            this.listener.onDevicePowerLongPress(dev, turnOn);
        }
        return true;
    }

    private void onDeviceItemClick(BaseDeviceInfo dev, View v) {
        if (this.listener != null) {
            this.listener.onDeviceClick(dev);
        }
    }

    private boolean onDeviceItemLongClick(BaseDeviceInfo dev, View v) {
        if (this.listener != null) {
            this.listener.onDeviceLongPress(dev);
        }
        return true;
    }

    private boolean onGroupPowerLongClick(DeviceGroup g, boolean turnOn, View v) {
        if (this.listener != null) {
            this.listener.onGroupPowerLongPress(g, turnOn);
        }
        return true;
    }

    private void onGroupItemClick(DeviceGroup g, View v) {
        if (this.listener != null) {
            this.listener.onGroupClick(g);
        }
    }

    /**
     * The first group of the section cannot be edited: long-pressing it shows the immutable
     * message instead of calling the listener. Nothing happens when no listener is set.
     */
    private boolean onGroupItemLongClick(int postion,DeviceGroup g, View v) {
        if (this.listener != null) {
            if (postion == 0) {
                Toast.makeText(context,context.getString(R.string.immutable),Toast.LENGTH_SHORT).show();
            } else {
                this.listener.onGroupLongPress(g);
            }
        }
        return true;
    }

    private void onGroupPowerClick(DeviceGroup g, boolean turnOn, View v) {
        if (this.listener != null) {
            this.listener.onGroupPowerClick(g, turnOn);
        }
    }

    private void onSceneClick(SceneItem s, View v) {
        if (this.listener != null) {
            this.listener.onSceneClick(s);
        }
    }

    /**
     * Returns true even without a listener, so the long press is always consumed.
     */
    private boolean onSceneLongClick(SceneItem s, View v) {
        if (this.listener != null) {
            this.listener.onSceneLongPress(s);
        }
        return true;
    }

    /**
     * Handles the second scene of a row and sends the same callback as the first.
     */
    private void onSceneThumbClick(SceneItem s, View v) {
        if (this.listener != null) {
            this.listener.onSceneClick(s);
        }
    }

    private boolean onSceneThumbLongClick(SceneItem s, View v) {
        if (this.listener != null) {
            this.listener.onSceneLongPress(s);
        }
        return true;
    }
}
