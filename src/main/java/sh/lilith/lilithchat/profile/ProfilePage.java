/*
 * Shows the signed-in user's profile and lets them replace their avatar from the camera or the
 * image picker. loadProfile fetches the profile JSON, and populateProfile copies it into the inner
 * layout that setupLayout inflates again on each orientation change; profileData, backgroundData
 * and playerUrl stay in fields so a rebuilt layout can be refilled. Tapping the avatar opens a
 * menu, and each choice first asks for a permission through presenter. A grant leads to openCamera
 * or the image picker, whose result comes back through onActivityResult. The chosen file is
 * shrunk, uploaded on a background thread and registered with the server by uploadAvatar, and then
 * the profile is reloaded.
 */
package sh.lilith.lilithchat.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.common.page.InnerStatePage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.upload.OssPathUtil;
import sh.lilith.lilithchat.upload.UploadCallback;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.ui.CircleImageView;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.BitmapUtils;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.sdk.StringResources;
import sh.lilith.lilithchat.session.UserSession;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_profile")
public class ProfilePage extends InnerStatePage implements PermissionHost {

    private static final String TAG = ProfilePage.class.getName();

    /**
     * Result codes checked in onActivityResult; openCamera starts the capture with
     * REQUEST_OPEN_CAMERA.
     */
    private static final int REQUEST_CHOOSE_AVATAR = 0x01;
    private static final int REQUEST_OPEN_CAMERA = 0x02;

    /**
     * Fixed outer container; the orientation-specific inner layout (pageView) is removed from it
     * and added back as a fresh view by setupLayout.
     */
    @InjectViewByName("lilithchat_sdk_profile_view")
    private ViewGroup profileView;

    /**
     * Current inner layout; every view field below points into it and is rebound by bindViews
     * whenever it is replaced.
     */
    private ViewGroup pageView;

    private ImageView backImage;
    private ImageView heroImage;
    private CircleImageView avatarImage;
    private TextView usernameText;
    private TextView serverDescText;

    private ImageView infoIcon1;
    private ImageView infoIcon2;
    private ImageView infoIcon3;
    private ImageView infoIcon4;
    private TextView infoTitle1;
    private TextView infoTitle2;
    private TextView infoTitle3;
    private TextView infoTitle4;
    private TextView infoContent1;
    private TextView infoContent2;
    private TextView infoContent3;
    private TextView infoContent4;

    /**
     * Last successful profile response; populateProfile does nothing while it is null, as it is
     * during the first setupLayout from the constructor.
     */
    private JSONObject profileData;
    private JSONObject backgroundData;
    /**
     * Starts at 0, which matches neither the portrait nor the landscape constant, so the first
     * setupLayout call always inflates.
     */
    private int currentOrientation;
    private String playerUrl;

    RelativeLayout avatarProgress;
    /**
     * Set by compressAndUpload and cleared when the upload fails or the server answers;
     * populateProfile reads it so a layout rebuilt mid-upload shows the progress overlay again.
     */
    boolean avatarUploading = false;

    /**
     * File the camera writes to; it survives a cancelled capture so the next openCamera reuses the
     * same path, and it is cleared once a capture succeeds.
     */
    private String pendingImagePath;

    private PermissionHost.PermissionRequester presenter;
    /**
     * Set through the constructor; the first successful load opens the avatar menu, then the flag
     * is cleared.
     */
    private boolean openMenuOnLoad;

    public ProfilePage(ViewWrapper container, boolean openMenuOnLoad) {
        super(container);
        // Builds the first inner layout; profileData is still null here, so nothing is filled
        // until loadProfile answers.
        setupLayout(getResources().getConfiguration().orientation);
        presenter = new PermissionHost.PermissionRequester(this);
        this.openMenuOnLoad = openMenuOnLoad;
    }

    /**
     * Menu position 0 asks for the camera permission (code 1002) and position 1 for storage (code
     * 1001); onRequestPermissionsResult continues from either code.
     */
    private void showAvatarMenu() {
        new OptionMenuPage(getContext())
                .addMenuItem(getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera), false)
                .addMenuItem(getString(R.string.lilithchat_sdk_chat_ex_menu_album), true)
                .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int position) {
                        if (position == 0) {
                            // use camera
                            presenter.requestPermissions(1002, new String[]{Manifest.permission.CAMERA});
                        } else if (position == 1) {
                            // choose avatar
                            presenter.requestPermissions(1001, new String[]{AppUtils2.getStoragePermission()});
                        }
                    }
                }).show((Object) null);
    }

    @Override
    public Activity getOwnerActivity() {
        return getContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null when no path is available, which skips the upload and only releases the
        // orientation lock at the end.
        String imagePath = null;
        if (requestCode == REQUEST_OPEN_CAMERA) {
            // Releases the orientation lock set by openCamera before the cancel check, because the
            // early return below skips the reset at the end of the method.
            getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Consuming the path makes the next capture create a new file instead of overwriting
            // this one while it is being compressed.
            if (pendingImagePath != null) {
                imagePath = pendingImagePath;
                pendingImagePath = null;
            }

        } else if (requestCode == REQUEST_CHOOSE_AVATAR) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // The picker returns a list; only its first entry is used, and an empty list uploads
            // nothing.
            List<String> imagePathList =
                    data.getStringArrayListExtra("result_selected_images");
            if (imagePathList.size() > 0) {
                imagePath = imagePathList.get(0);
            }
        }

        if (imagePath != null) {
            AppLogger.debug("selected image: %s", imagePath);

            File file = new File(imagePath);
            // A missing file ends here with a toast, before the overlay or the upload flag are
            // touched.
            if (!file.exists()) {
                ToastUtils.show(StringResources.getString("failed_to_send_message_file_not_existing"));
                return;
            }

            compressAndUpload(file);
        }

        // Runs for the picker result as well, so any orientation lock is released after every
        // handled result that reaches this point.
        getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setupLayout ignores the call when the orientation did not change, so other configuration
        // changes keep the current views.
        setupLayout(newConfig.orientation);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Paired with presenter.register in onShow, so permission results are only delivered while
        // the page is visible.
        presenter.unregister();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean isAnyShowRequestPermissionRationale, boolean rationalNeverAsk) {
        // Storage granted leads to the image picker; camera granted (1002) leads to openCamera.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePickerActivity.start(getContext(), 1, ImagePickerActivity.Mode.IMAGE_PICKER, 1);

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // When this flag is false a denial ends silently; otherwise a snackbar explains
                // the reason. An empty grantResults array matches neither branch and does nothing.
                if (!isAnyShowRequestPermissionRationale) {
                    return;
                }

                String rationalMessage = onShowRationalDialog(requestCode, null);
                // The snackbar stays until dismissed; its action opens the app settings with code
                // 1003 for storage or 1004 for the camera.
                Snackbar snackbar = Snackbar
                        .make(getView(), rationalMessage, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                presenter.openSettings(1003);
                            }
                        }).setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                snackbar.show();
            }
        } else if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!isAnyShowRequestPermissionRationale) {
                    return;
                }

                String rationalMessage = onShowRationalDialog(requestCode, null);
                Snackbar snackbar = Snackbar
                        .make(getView(), rationalMessage, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                presenter.openSettings(1004);
                            }
                        }).setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                snackbar.show();
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Reloads each time the page is shown, with the loading state, before registering for
        // permission results.
        loadProfile(false, true);
        presenter.register();
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        String message = null;
        // Codes other than 1001 and 1002 fall through and return null.
        switch (requestCode) {
            case 1001:
                message = AppUtils2.getPermissionExplainText();
                break;

            case 1002:
                message = getContext().getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
                break;
        }
        return message;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Catches an orientation change that happened while the page was hidden.
        setupLayout(getResources().getConfiguration().orientation);
    }

    /**
     * Must run after pageView is replaced, since the old references point into the removed layout.
     */
    private void bindViews() {
        backImage = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_backimg);
        heroImage = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_heroimg);
        avatarImage = (CircleImageView) pageView.findViewById(R.id.lilithchat_sdk_user_profile_avatar_img);
        avatarProgress = (RelativeLayout) pageView.findViewById(R.id.lilithchat_sdk_avatar_progress);
        usernameText = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_username);
        serverDescText = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_server_desc);

        infoIcon1 = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_icon1);
        infoIcon2 = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_icon2);
        infoIcon3 = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_icon3);
        infoIcon4 = (ImageView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_icon4);
        infoTitle1 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_title1);
        infoTitle2 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_title2);
        infoTitle3 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_title3);
        infoTitle4 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_title4);
        infoContent1 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_content1);
        infoContent2 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_content2);
        infoContent3 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_content3);
        infoContent4 = (TextView) pageView.findViewById(R.id.lilithchat_sdk_profile_info_content4);
    }

    private void populateProfile() {
        // Also covers the time before bindViews has run.
        if (profileData == null || avatarImage == null) {
            return;
        }
        // Reattached on each fill because a rebuilt layout has a new avatar view with no listener.
        bindAvatarClick();

        String avatarUrl = profileData.optString("avatar_url");
        // Only URLs starting with "http" are loaded; any other value leaves the avatar view as it
        // is.
        if (avatarUrl != null && avatarUrl.startsWith("http")) {
            ImageLoader.loadImage(avatarImage, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
        }
        if (avatarUploading) {
            avatarProgress.setVisibility(View.VISIBLE);
        } else {
            avatarProgress.setVisibility(View.GONE);
        }

        // optString returns an empty string for a missing key, so a missing name clears the text
        // instead of keeping the old one.
        String name = profileData.optString("name");
        if (name != null) {
            usernameText.setText(name);
        }

        String subtitle = profileData.optString("subtitle");
        if (subtitle != null) {
            serverDescText.setText(subtitle);
        }

        // Kept in fields because applyBackground reads them after the profile has been parsed.
        backgroundData = profileData.optJSONObject("background_image");
        playerUrl = profileData.optString("player_url");

        // Fills at most four rows in order: entry i goes to row i+1. A list of 6 fills all rows
        // and ignores the last two; a list of 2 leaves rows 3 and 4 as inflated.
        JSONArray infoList = profileData.optJSONArray("info_list");
        if (infoList != null) {
            int len = infoList.length();
            if (len > 0) {
                JSONObject info = infoList.optJSONObject(0);
                bindInfoItem(infoIcon1, infoTitle1, infoContent1, info);
            }
            if (len > 1) {
                JSONObject info = infoList.optJSONObject(1);
                bindInfoItem(infoIcon2, infoTitle2, infoContent2, info);
            }
            if (len > 2) {
                JSONObject info = infoList.optJSONObject(2);
                bindInfoItem(infoIcon3, infoTitle3, infoContent3, info);
            }
            if (len > 3) {
                JSONObject info = infoList.optJSONObject(3);
                bindInfoItem(infoIcon4, infoTitle4, infoContent4, info);
            }
        }

        // Chooses the background for the orientation the page is in now.
        applyBackground(getResources().getConfiguration().orientation);
    }

    private void bindAvatarClick() {
        if (null == avatarImage) {
            return;
        }
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarMenu();
            }
        });
    }

    public void openCamera() {
        // Without external storage a toast is always shown; only below API 24 does the method stop
        // there.
        if (!FileUtils.isExternalStorageMounted()) {
            ToastUtils.show(getString(R.string.lilithchat_sdk_sdcard_not_installed));
            // From 24 on the output goes through SDKFileProvider, which also serves the internal
            // fallback path; before 24 the camera cannot write to that path.
            if (Build.VERSION.SDK_INT < 24) {
                return;
            }
        }

        // A path kept from a cancelled capture is reused rather than creating another temp file.
        if (pendingImagePath == null) {
            pendingImagePath = FileUtils.createTempImagePath(getContext());
        }

        Uri imageUri;
        // From API 24 a content URI from SDKFileProvider is passed; older versions get a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = SDKFileProvider.getUriForFile(getContext(), pendingImagePath);

        } else {
            imageUri = Uri.fromFile(new File(pendingImagePath));
        }

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // If no camera app can take the intent, nothing is locked and only a toast appears.
        if (AppUtils2.canResolveIntent(getContext(), takePicture)) {
            // Locks the activity to its current orientation while the camera runs;
            // onActivityResult switches back to sensor orientation.
            getContext().setRequestedOrientation(
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getContext().startActivityForResult(takePicture, REQUEST_OPEN_CAMERA);

        } else {
            ToastUtils.show(getString(R.string.lilithchat_sdk_not_supported_in_current_device));
        }
    }

    @Override
    public boolean onRetry() {
        // Retries with the loading state shown and allows cached data, the same way onShow does.
        loadProfile(false, true);
        return true;
    }

    private void applyBackground(int orientation) {
        // Returns before bindViews has run or before a profile with background data has been
        // parsed.
        if (backImage == null || backgroundData == null || heroImage == null) {
            return;
        }

        String landscapeUrl = backgroundData.optString("landscape_url");
        String portraitUrl = backgroundData.optString("portrait_url");
        // For an undefined orientation the background view keeps its image, but the hero image
        // below is still loaded.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BitmapHelper.getMemoryCache().display(backImage, landscapeUrl, false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            BitmapHelper.getMemoryCache().display(backImage, portraitUrl, false);
        }

        BitmapHelper.getMemoryCache().display(heroImage, playerUrl, false);
    }

    private void compressAndUpload(File rawImg) {
        // Shows the overlay at once on the calling thread; only the network upload runs in the
        // background.
        avatarProgress.setVisibility(View.VISIBLE);
        avatarUploading = true;

        String smallPath = FileUtils.createTempImagePath(LilithChatInternal.getAppContext());
        // Writes a copy bounded by 200 by 200 into a new temp file; if compression fails, the
        // overlay is hidden again without a message.
        if (!BitmapUtils.compressImage(rawImg.getAbsolutePath(), smallPath, new Rect(0, 0, 200, 200))) {
            avatarProgress.setVisibility(View.GONE);
            avatarUploading = false;
            return;
        }
        File smallImage = new File(smallPath);

        ImageSize sampleImageSize = new ImageSize(200, 200);
        long uid = UserSession.getInstance().getUser().userId;
        // The upload path is built from the user id and the same 200 by 200 size used for
        // compression.
        String path = OssPathUtil.buildAvatarPath(uid, sampleImageSize);
        // The small copy becomes file and the original image becomes tempFile for cleanup after
        // the upload.
        BackgroundExecutor.execute(new AvatarUpload(path, smallImage, rawImg));
    }

    /**
     * Uploads the compressed avatar and, through its callback, cleans up temp files and hands the
     * resulting URL to uploadAvatar.
     */
    class AvatarUpload implements Runnable {
        final String path;
        final File file;
        final File tempFile;

        AvatarUpload(String path, File file, File tempFile) {
            this.path = path;
            this.file = file;
            this.tempFile = tempFile;
        }

        @Override
        public void run() {
            OssPathUtil.uploadFile(path, file, new AvatarUploadCallback());
        }

        class AvatarUploadCallback implements UploadCallback {

            @Override
            public void onComplete(boolean success, String resultUrl) {
                // On failure only the compressed copy may be removed, and only when it differs
                // from the original and ends in ".imgcap".
                if (!success) {
                    // keep the picked original, only drop our own temporary capture files
                    if (file != tempFile && file.getPath().endsWith(".imgcap")) {
                        file.delete();
                    }

                    avatarUploading = false;
                    avatarProgress.setVisibility(View.GONE);
                    ToastUtils.show(ProfilePage.this.getString(R.string.lilithchat_sdk_network_error));
                    return;
                }

                // Puts the decoded local copy into the memory cache under the returned URL plus
                // "!big", so that key already has an image before any download.
                Bitmap bitmap = BitmapUtils.decodeBitmap(file.getAbsolutePath(),
                        ProfilePage.this.getContext());
                if (bitmap != null) {
                    BitmapHelper.getMemoryCache().put(resultUrl + "!big", bitmap);
                }

                // After success both files are deleted only if they end in ".imgcap"; a picked
                // image with another extension is left in place.
                if (tempFile.getPath().endsWith(".imgcap")) {
                    tempFile.delete();
                }
                if (file.getPath().endsWith(".imgcap")) {
                    file.delete();
                }

                // The file is only in storage at this point; the profile's avatar changes only
                // after the server accepts the URL in uploadAvatar.
                uploadAvatar(resultUrl);
            }
        }
    }

    private void uploadAvatar(final String avatarUrl) {
        long uid = UserSession.getInstance().getUser().userId;
        // The request body is JSON text holding the user id and the uploaded URL.
        String param = "{\"uid\": " + uid + ", \"avatar_url\": \"" + avatarUrl + "\"}";
        final long finalUserId = uid;
        PacketRequester.sendCommonRequest("/whmp/user.setAvatar", param, new sh.lilith.lilithchat.api.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, int errCode, String errMsg) {
                // Both outcomes end the upload state and hide the overlay.
                avatarUploading = false;
                avatarProgress.setVisibility(View.GONE);
                if (errCode != 0) {
                    ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));

                } else {
                    // The session user's URL is updated first, so the image load and later readers
                    // use the new avatar.
                    UserSession.getInstance().getUser().avatarUrl = avatarUrl;
                    ImageLoader.loadImage(avatarImage, UserSession.getInstance().getUser().avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                    ChatApi.sendTemplateRequest(ChatApi.personalPageRoc, finalUserId, finalUserId);
                    ChatApi.sendTemplateRequest(ChatApi.userBasicInfo, finalUserId);
                    // Forces a server fetch, without the loading screen, so the page shows the
                    // changed profile rather than a cached copy.
                    loadProfile(true, false);
                }
            }
        });
    }

    private void loadProfile(boolean forceRemote, boolean showLoading) {
        if (showLoading) {
            // With showLoading false, the previous content stays visible until the answer arrives.
            showLoading(false);
        }

        long uid = UserSession.getInstance().getUser().userId;
        // The third argument is the opposite of forceRemote.
        ChatApi.getPersonalPageRoc(uid, uid, !forceRemote, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject res, boolean cache, int status, int errcode, String errMsg) {
                if (errcode == 0) {
                    // Any errcode other than 0 shows the error state, from which onRetry reloads.
                    showContentOnUiThread(false);

                    profileData = res;
                    populateProfile();

                    if (openMenuOnLoad) {
                        // The flag is cleared before the menu opens, so later reloads (for example
                        // after an avatar upload) do not open it again.
                        openMenuOnLoad = false;
                        showAvatarMenu();
                    }
                } else {
                    showError();
                }
            }
        });
    }

    private void bindInfoItem(ImageView iconImage,
                              TextView titleText,
                              TextView contentText,
                              JSONObject info) {
        // A null entry, such as a non-object item in info_list, leaves its row unchanged.
        if (info == null) {
            return;
        }

        String iconUrl = info.optString("img_url");
        if (iconUrl != null) {
            // optString never returns null here, so an icon load is always requested, even with an
            // empty URL.
            ImageLoader.loadIcon(iconImage, iconUrl, -1);
        }

        String title = info.optString("title");
        if (title != null) {
            titleText.setText(title);
        }

        String content = info.optString("content");
        if (content != null) {
            contentText.setText(content);
        }
    }

    // Re-inflates the inner layout whenever the orientation changes.
    private void setupLayout(int orientation) {
        // The same orientation returns early, so onShown, the constructor and
        // onConfigurationChanged can all call this without rebuilding needlessly.
        if (currentOrientation == orientation) {
            return;
        }

        // On the first call pageView is still null, as nothing has been inflated yet.
        profileView.removeView(pageView);

        ViewGroup v = (ViewGroup) getContext().getLayoutInflater()
                .inflate(R.layout.lilithchat_sdk_inner_page_profile, null);
        profileView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageView = v;

        // Views are rebound before populateProfile so it fills the new layout from the stored
        // profileData.
        bindViews();
        populateProfile();

        // The orientation is stored last, after the new layout is built and filled.
        currentOrientation = orientation;
    }
}
