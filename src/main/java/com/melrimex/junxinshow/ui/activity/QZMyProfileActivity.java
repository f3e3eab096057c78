/*
 * Builds the profile screen and handles its avatar and face images. It inflates the layout into a
 * binding and wires each tappable view to a ClickListener whose integer code picks the action. It
 * registers with the shared UserManager and FaceManager singletons, then fills in the membership
 * card, points and version text. For images, openCamera or openGallery checks permission and
 * launches an intent with request code 2001 or 2002. onActivityResult validates the returned image
 * with ImageUtil, then either shows an error dialog or hands it to face detection, whose callback
 * continues the work. cameraPhotoFile carries the photo target from openCamera to
 * onActivityResult, so it must be set before the camera intent starts.
 */
package com.melrimex.junxinshow.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjUserRespAPPVO;
import com.melrimex.junxinshow.utils.FaceDetectionUtil;
import com.melrimex.junxinshow.widget.FaceGalleryView;
import com.melrimex.junxinshow.widget.VipCardView;
import com.tortefen.xjhz.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ActivityMyProfileBinding;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AvatarUploadCallback;
import unnamed.CameraFaceCallback;
import unnamed.ClickAction;
import unnamed.ClickListener;
import unnamed.DialogCallback;
import unnamed.DialogUtils;
import unnamed.FaceDeleteListener;
import unnamed.FaceHelper;
import unnamed.FaceManager;
import unnamed.FileHelper;
import unnamed.ImageCheckResult;
import unnamed.ImageUploader;
import unnamed.ImageUtil;
import unnamed.LongClickListener;
import unnamed.PermissionHelper;
import unnamed.PermissionRequest;
import unnamed.RefreshRunnable;
import unnamed.ReportUtil;
import unnamed.StringUtils;
import unnamed.ToastUtil;
import unnamed.UploadCallback;
import unnamed.UserManager;
import unnamed.ViewBinding;
import unnamed.ViewBindingUtil;
import unnamed.ViewClickUtils;
import unnamed.Logger;

public final class QZMyProfileActivity extends BaseActivity<ActivityMyProfileBinding> {
    /**
     * Every Logger.d call in this class passes only this tag, so log lines show where a step ran
     * but carry no values.
     */
    public final String tag = "MyProfileActivity";

    /**
     * Untyped list, created empty at construction so it is never null.
     */
    public java.util.List faceList = new ArrayList();
    /**
     * Picks the branch in refreshVipCard; it starts false, so the card shows the sign-up text
     * until something sets it and refreshes.
     */
    public boolean isVip = false;
    /**
     * Shown as plain decimal text by refreshPoints; 0 until updated.
     */
    public int points = 0;
    /**
     * Written by openCamera just before the camera intent starts and read by the 2001 branch of
     * onActivityResult; null until a capture has been started.
     */
    public File cameraPhotoFile = null;

    /**
     * Shared singletons fetched once when the activity object is constructed.
     */
    public final UserManager userManager = UserManager.Companion.getInstance();
    public final FaceManager faceManager = FaceManager.Companion.getInstance();
    public final PermissionHelper permissionHelper = PermissionHelper.Companion.getInstance();
    public final FileHelper fileHelper = FileHelper.Companion.getInstance();
    public FaceHelper faceHelper;

    @Override
    public final ViewBinding inflateBinding(LayoutInflater inflater) {
        // Inflated with no parent and without attaching, so the root view itself is returned for
        // the binding.
        View view = inflater.inflate(R.layout.activity_my_profile, null, false);
        // Holds the id of the last lookup, so when a lookup fails the error path below can name
        // exactly which child was missing.
        int id;
        // Every required child must be present, otherwise the missing id is reported below
        missingId:
        {
            id = R.id.btn_points_buy;
            TextView btnPointsBuy = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (btnPointsBuy == null) {
                break missingId;
            }
            id = R.id.btn_points_detail;
            TextView btnPointsDetail = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (btnPointsDetail == null) {
                break missingId;
            }
            id = R.id.face_gallery;
            FaceGalleryView faceGallery = (FaceGalleryView) ViewBindingUtil.findChildViewById(view, id);
            if (faceGallery == null) {
                break missingId;
            }
            id = R.id.item_agreement;
            LinearLayout itemAgreement = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemAgreement == null) {
                break missingId;
            }
            id = R.id.item_bind_layout;
            RelativeLayout itemBindLayout = (RelativeLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemBindLayout == null) {
                break missingId;
            }
            id = R.id.item_contact;
            LinearLayout itemContact = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemContact == null) {
                break missingId;
            }
            id = R.id.item_contact2;
            LinearLayout itemContact2 = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemContact2 == null) {
                break missingId;
            }
            id = R.id.item_favorite;
            LinearLayout itemFavorite = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemFavorite == null) {
                break missingId;
            }
            id = R.id.itemPhone;
            TextView itemPhone = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (itemPhone == null) {
                break missingId;
            }
            id = R.id.item_privacy;
            LinearLayout itemPrivacy = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemPrivacy == null) {
                break missingId;
            }
            id = R.id.item_redeem_code;
            LinearLayout itemRedeemCode = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemRedeemCode == null) {
                break missingId;
            }
            id = R.id.item_version;
            LinearLayout itemVersion = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (itemVersion == null) {
                break missingId;
            }
            id = R.id.iv_avatar;
            ImageView ivAvatar = (ImageView) ViewBindingUtil.findChildViewById(view, id);
            if (ivAvatar == null) {
                break missingId;
            }
            id = R.id.ivBack;
            ImageView ivBack = (ImageView) ViewBindingUtil.findChildViewById(view, id);
            if (ivBack == null) {
                break missingId;
            }
            id = R.id.iv_edit;
            TextView ivEdit = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (ivEdit == null) {
                break missingId;
            }
            id = R.id.iv_setting;
            TextView ivSetting = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (ivSetting == null) {
                break missingId;
            }
            // ll_id_edit and llTitleBar must exist, but neither is passed to the binding
            // constructor.
            id = R.id.ll_id_edit;
            if ((LinearLayout) ViewBindingUtil.findChildViewById(view, id) == null) {
                break missingId;
            }
            id = R.id.ll_points_card;
            LinearLayout llPointsCard = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (llPointsCard == null) {
                break missingId;
            }
            id = R.id.llTitleBar;
            if ((RelativeLayout) ViewBindingUtil.findChildViewById(view, id) == null) {
                break missingId;
            }
            id = R.id.tv_company_name;
            TextView tvCompanyName = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvCompanyName == null) {
                break missingId;
            }
            id = R.id.tv_icp_license;
            TextView tvIcpLicense = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvIcpLicense == null) {
                break missingId;
            }
            id = R.id.tv_id;
            TextView tvId = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvId == null) {
                break missingId;
            }
            id = R.id.tv_points_amount;
            TextView tvPointsAmount = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvPointsAmount == null) {
                break missingId;
            }
            id = R.id.tvVersion;
            TextView tvVersion = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvVersion == null) {
                break missingId;
            }
            id = R.id.vip_card;
            VipCardView vipCard = (VipCardView) ViewBindingUtil.findChildViewById(view, id);
            if (vipCard == null) {
                break missingId;
            }
            // The root is cast to LinearLayout, and the arguments must stay in the order the
            // ActivityMyProfileBinding constructor expects.
            return new ActivityMyProfileBinding((LinearLayout) view, btnPointsBuy, btnPointsDetail,
                    faceGallery, itemAgreement, itemBindLayout, itemContact,
                    itemContact2, itemFavorite, itemPhone, itemPrivacy,
                    itemRedeemCode, itemVersion, ivAvatar, ivBack, ivEdit,
                    ivSetting, llPointsCard, tvCompanyName, tvIcpLicense, tvId,
                    tvPointsAmount, tvVersion, vipCard);
        }
        // Example: if iv_avatar is absent, the break leaves id equal to R.id.iv_avatar, and the
        // exception message ends with that resource's full name.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void initView() {
        Logger.d(tag);
        // Back, edit and settings use codes 12, 13 and 14; each code selects that view's action
        // inside ClickListener.
        ViewClickUtils.clickTwo(binding.ivBack, new ClickListener(this, 12));
        ViewClickUtils.clickTwo(binding.ivEdit, new ClickListener(this, 13));
        ViewClickUtils.clickTwo(binding.ivSetting, new ClickListener(this, 14));
        // Placeholder text that stays until user data replaces it.
        binding.tvId.setText("ID:加载中...");
        binding.tvCompanyName.setText("示例软件公司");
        binding.tvIcpLicense.setText("ICP备00000000号");

        Logger.d(tag);
        ReportUtil.init();

        Logger.d(tag);
        // Both managers get a PermissionRequest with code 0 as their listener; the same wrapper
        // type, with codes 0 and 1, also serves the permission requests below.
        userManager.addListener(new PermissionRequest(this, 0));

        Logger.d(tag);
        faceManager.addListener(new PermissionRequest(this, 0));
        binding.ivAvatar.setOnLongClickListener(new LongClickListener(0, this));
        // The card and points text are filled before the visibility switch, so they are already
        // correct if the views are shown.
        refreshVipCard();
        refreshPoints();
        try {
            // With the config flag on, the VIP card, points card and points-detail button are
            // hidden; otherwise all three are shown. Any exception is only logged, leaving the
            // layout's own visibility in place.
            if (AppConfig.IS_REVIEW) {
                binding.vipCard.setVisibility(android.view.View.GONE);
                binding.llPointsCard.setVisibility(android.view.View.GONE);
                binding.btnPointsDetail.setVisibility(android.view.View.GONE);
                Logger.d(tag);
            } else {
                binding.vipCard.setVisibility(android.view.View.VISIBLE);
                binding.llPointsCard.setVisibility(android.view.View.VISIBLE);
                binding.btnPointsDetail.setVisibility(android.view.View.VISIBLE);
                Logger.d(tag);
            }
        } catch (Exception e) {
            Logger.d(tag);
        }
        // Posts the refresh through runOnUiThread rather than running it inline.
        refreshUi();
        // FaceDeleteListener is installed under both of the gallery's delete-listener setters.
        binding.faceGallery.setOnDeleteClickListener(new FaceDeleteListener(this));

        ViewClickUtils.clickTwo(binding.itemRedeemCode, new ClickListener(this, 3));
        binding.faceGallery.setOnFaceDeleteListener(new FaceDeleteListener(this));
        // The gallery's camera icon and its empty-state text get codes 4 and 5, so either one can
        // start adding a face.
        ViewClickUtils.clickTwo(binding.faceGallery.ivCamera, new ClickListener(this, 4));
        ViewClickUtils.clickTwo(binding.faceGallery.tvEmptyFace, new ClickListener(this, 5));
        ViewClickUtils.clickTwo(binding.btnPointsDetail, new ClickListener(this, 6));
        ViewClickUtils.clickTwo(binding.btnPointsBuy, new ClickListener(this, 7));
        ViewClickUtils.clickTwo(binding.itemFavorite, new ClickListener(this, 8));
        ViewClickUtils.clickTwo(binding.itemPrivacy, new ClickListener(this, 9));
        ViewClickUtils.clickTwo(binding.itemAgreement, new ClickListener(this, 10));
        ViewClickUtils.clickTwo(binding.itemContact, new ClickListener(this, 0));
        ViewClickUtils.clickTwo(binding.itemContact2, new ClickListener(this, 1));
        ViewClickUtils.clickTwo(binding.itemBindLayout, new ClickListener(this, 2));
        binding.tvVersion.setText(AppUtils.getVersionName(this));
        // The version row uses ClickAction directly instead of going through clickTwo like the
        // other rows.
        binding.itemVersion.setOnClickListener(new ClickAction(0));
    }

    public final boolean isHttpUrl(String url) {
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            Logger.d(tag);
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://");
    }

    public final void showImageError(String msg) {
        Logger.d(tag);
        int dlgType;
        // A message containing the too-small-dimension text gets dialog type 1; every other
        // message, listed or not, gets type 8.
        if (StringUtils.contains(msg, "尺寸过小", false)) {
            dlgType = 1;
        } else if (StringUtils.contains(msg, "尺寸过大", false) || StringUtils.contains(msg, "文件大小过小", false) || StringUtils.contains(msg, "文件大小过大", false)) {
            dlgType = 8;
        } else {
            dlgType = 8;
        }

        DialogUtils dlg = new DialogUtils(this, dlgType, msg);
        // The callback is attached after construction but before show, so it is in place when the
        // dialog appears.
        dlg.callback = new DialogCallback(dlg, this, 0);
        dlg.show();
    }

    public static final void openGallery(QZMyProfileActivity activity) {
        // Without storage permission it only asks for it, using PermissionRequest code 1, and
        // returns; the gallery is not opened in this call.
        if (!FileHelper.hasStoragePermission(activity)) {
            activity.fileHelper.requestStoragePermission(activity, new PermissionRequest(activity, 1));
            return;
        }
        try {
            Intent intent = FileHelper.openGalleryIntent(activity);
            // Code 2002 must match the gallery branch of onActivityResult.
            activity.startActivityForResult(intent, 2002);
        } catch (Exception e) {
            Logger.d(activity.tag);
            ToastUtil.show(activity, "打开相册失败: " + e.getMessage());
        }
    }

    public static final void openCamera(QZMyProfileActivity activity) {
        // Camera permission is requested with PermissionRequest code 0; nothing is launched until
        // permission exists.
        if (!FileHelper.hasCameraPermission(activity)) {
            activity.fileHelper.requestCameraPermission(activity, new PermissionRequest(activity, 0));
            return;
        }
        try {
            // The target file is created before the intent so the camera has somewhere to write; a
            // failure here or in building the intent ends in the catch and shows a toast with the
            // exception message.
            activity.cameraPhotoFile = FileHelper.createImageFile(activity);
            Intent intent = FileHelper.createCameraIntent(activity, activity.cameraPhotoFile);
            // A null intent shows a toast instead of launching; cameraPhotoFile still points at
            // the newly created file.
            if (intent != null) {
                // Code 2001 must match the camera branch of onActivityResult.
                activity.startActivityForResult(intent, 2001);
            } else {
                ToastUtil.show(activity, "无法打开相机");
            }
        } catch (Exception e) {
            Logger.d(activity.tag);
            ToastUtil.show(activity, "拍照失败: " + e.getMessage());
        }
    }

    public static final void uploadAvatar(QZMyProfileActivity activity, Uri uri) {
        ToastUtil.show(activity, "正在上传图片...");
        // The upload runs through ImageUploader, and its outcome is handled by UploadCallback code
        // 0, not here.
        ImageUploader.upload(activity, uri, new UploadCallback(0, activity));
    }

    /**
     * Deletes depth-first because File.delete fails on a directory that still has entries.
     * listFiles can return null on an I/O error, in which case only the final delete is tried. The
     * boolean results are discarded.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    public final void refreshUi() {
        runOnUiThread(new RefreshRunnable(this, 0));
    }

    public final void refreshPoints() {
        try {
            // Any exception while setting the text is logged and swallowed, so the old text stays.
            binding.tvPointsAmount.setText(String.valueOf(this.points));
            Logger.d(tag);
        } catch (Exception e) {
            Logger.d(tag);
        }
    }

    public final void refreshVipCard() {
        // duration stays empty when there is no current user or no end time.
        SzkjUserRespAPPVO userObj = userManager.currentUser;
        String duration = "";
        if (userObj != null) {
            String endTime = userObj.getEndTime();
            if (endTime != null) {
                try {
                    // endTime is read as epoch milliseconds and formatted as a day in the device
                    // time zone. A value that is not a number, such as "abc", makes parseLong
                    // throw, and the raw string is shown instead.
                    long timestamp = Long.parseLong(endTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getDefault());
                    duration = sdf.format(new Date(timestamp));
                } catch (Exception e) {
                    duration = endTime;
                }
            }
        }

        // bindState runs first, and the texts below then override whatever it set on the status,
        // description and action views.
        binding.vipCard.bindState(duration, isVip);
        if (isVip) {
            binding.vipCard.statusView.setText("我的会员");
            // If duration is empty, this line ends with the label and a trailing space.
            binding.vipCard.descView.setText("会员有效期至 " + duration);
            binding.vipCard.actionView.setVisibility(android.view.View.GONE);
            Logger.d(tag);
        } else {
            binding.vipCard.statusView.setText("开通会员");
            binding.vipCard.descView.setText("开通会员获得更多权益");
            binding.vipCard.actionView.setText("立即开通");
            binding.vipCard.actionView.setVisibility(android.view.View.VISIBLE);
            Logger.d(tag);
        }

        // The action listener, code 11, is set again on every refresh, replacing the previous one.
        binding.vipCard.setOnActionClickListener(new ClickListener(this, 11));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and cameraPhotoFile keeps its value.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 2001: {
                // The camera branch needs the file that openCamera created to exist on disk; a
                // missing file means no photo was saved.
                if (cameraPhotoFile != null && cameraPhotoFile.exists()) {
                    Logger.d(tag);
                    if (cameraPhotoFile.exists()) {
                        String absolutePath = cameraPhotoFile.getAbsolutePath();
                        Logger.d(tag);
                        Logger.d(tag);
                        // The photo is checked by path before face detection; an invalid check
                        // result shows its message through showImageError.
                        ImageCheckResult checkResult = ImageUtil.checkImagePath(this, absolutePath);
                        if (!checkResult.isValid) {
                            Logger.d(tag);
                            showImageError(checkResult.message);
                        } else {
                            Logger.d(tag);
                            // Photos go to CameraFaceCallback with their path, while gallery picks
                            // below go to AvatarUploadCallback with their Uri, so each source
                            // continues in its own callback.
                            FaceDetectionUtil.Companion.detectFaceInImage(this, absolutePath, new CameraFaceCallback(this, absolutePath));
                        }
                    } else {
                        ToastUtil.show(this, "拍照失败，文件不存在");
                    }
                } else {
                    ToastUtil.show(this, "拍照失败");
                }
                break;
            }
            case 2002: {
                // A gallery result counts only if the intent carries a data Uri; otherwise a
                // failure toast is shown.
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    Logger.d(tag);
                    Logger.d(tag);
                    // Gallery images are checked by Uri rather than by path, because the picker
                    // returns no file.
                    ImageCheckResult checkResult = ImageUtil.checkImageUri(this, imageUri);
                    if (!checkResult.isValid) {
                        Logger.d(tag);
                        showImageError(checkResult.message);
                    } else {
                        Logger.d(tag);
                        FaceDetectionUtil.Companion.detectFaceInImage(this, imageUri, new AvatarUploadCallback(this, imageUri));
                    }
                } else {
                    ToastUtil.show(this, "选择图片失败");
                }
                break;
            }
        }
    }
}
