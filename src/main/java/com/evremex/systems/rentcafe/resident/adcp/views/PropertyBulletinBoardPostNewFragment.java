/*
 * Builds the screen for writing a bulletin board post: a message field, an optional category
 * picker built from a map of category ids to names, and, for posts without a positive post id, up
 * to 10 photos taken with the camera or picked from the device. Photos pass through
 * onActivityResult into one of two background tasks. These encode them as Base64 strings and
 * append them to the edited post. onPhotosUpdated then redraws the thumbnails, the "n/10" counter
 * and the add button. The edited post and the pending camera file path are the shared state:
 * onSaveInstanceState moves encoded images into temp files, and restorePhotos in onResume reads
 * them back. Submitting validates the form and sends the post through BulletinBoardPostSetTask,
 * which ends in a confirmation that refreshes the target fragment and goes back, or in an error
 * message.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormControl;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.BulletinBoardPostSetWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the host CommonActivity's web service listener in onCreateView and
 * unregisters on back press or after a successful save; it is also passed as the target fragment
 * to PhotoFragment, whose callback it implements.
 */
public class PropertyBulletinBoardPostNewFragment extends Fragment implements PhotoFragment.PhotoFragmentCallback, CommonActivity.WebServiceListener
{
    /**
     * Used both as an argument key and a saved-state key; onCreate reads the argument first and
     * lets the saved-state copy override it.
     */
    static final String BUNDLE_KEY_EDITED_POST = "bundle_key_edited_bulletin_board_post";
    /**
     * Read only from the arguments; the map goes from category id to display name.
     */
    static final String BUNDLE_KEY_CATEGORIES = "bundle_key_bulletin_board_categories";
    /**
     * Saved-state key for the camera output path, so that a recreated fragment can still encode
     * the photo when the camera returns with request code 200.
     */
    static final String BUNDLE_KEY_PHOTO_PATH = "bundle_key_bulletin_board_photo_path";

    /**
     * The post being composed. Its photo list is the only source for the thumbnails, the counter
     * and the 10-photo limit checks, and onCreate ends with it non-null.
     */
    private BulletinBoardPost mEditedPost;
    /**
     * Category id to name map; when it is null or empty the category picker is hidden.
     */
    private HashMap<String, String> mCategories;
    /**
     * Absolute path of the file the camera writes into; set by takePhotos and read by the
     * request-code-200 branch of onActivityResult.
     */
    private String mPhotoPath;

    private LinearLayout mPhotoContainer;
    private Button mAddImageBtn;
    private IconActionDropDown mCategoryDropDown;
    private FormEditText mMessageText;

    /**
     * Kept so that a second submit or onStop can cancel the running request.
     */
    private BulletinBoardPostSetTask mNewPostTask;

    public PropertyBulletinBoardPostNewFragment()
    {
        // Required empty public constructor
    }

    /**
     * Used to instantiate this fragment internally
     */
    public static PropertyBulletinBoardPostNewFragment newInstance(final BulletinBoardPost post, final HashMap<String, String> categories)
    {
        // Data goes through the arguments Bundle rather than constructor parameters, so the
        // framework can recreate the fragment with the same post and categories.
        PropertyBulletinBoardPostNewFragment fragment = new PropertyBulletinBoardPostNewFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_EDITED_POST, post);
        args.putSerializable(BUNDLE_KEY_CATEGORIES, categories);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* Configure action bar */
        setHasOptionsMenu(true);

        // Default for a brand-new post when no post argument is given.
        mEditedPost = new BulletinBoardPost();

        if (getArguments() != null)
        {
            // Needs both the key and a non-null value; a failed cast is logged and leaves the
            // default empty post in place.
            if (getArguments().containsKey(BUNDLE_KEY_EDITED_POST) && getArguments().getSerializable(BUNDLE_KEY_EDITED_POST) != null)
            {
                try
                {
                    mEditedPost = (BulletinBoardPost) getArguments().getSerializable(BUNDLE_KEY_EDITED_POST);
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }
            }

            if (getArguments().getSerializable(BUNDLE_KEY_CATEGORIES) != null)
            {
                try
                {
                    //noinspection unchecked
                    mCategories = (HashMap<String, String>) getArguments().getSerializable(BUNDLE_KEY_CATEGORIES);
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }
            }
        }

        // Saved state is read after the arguments, so after recreation the in-progress post
        // replaces the original argument post. That post has its photos moved to temp files.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null)
            {
                try
                {
                    mPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    // The consumed keys are removed from this Bundle once read.
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }
            }

            if (savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_POST) != null)
            {
                try
                {
                    mEditedPost = (BulletinBoardPost) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_POST);
                    savedInstanceState.remove(BUNDLE_KEY_EDITED_POST);
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }
            }
        }

        // Final guard, so every later method can use mEditedPost without a null check.
        if (mEditedPost == null)
        {
            mEditedPost = new BulletinBoardPost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_property_bulletin_board_new_post, container, false);

        // Hides the host's bottom bar and view pager while composing; the back listener shows them
        // again and unregisters this fragment so the activity stops calling onDataLoaded on it.
        if (getActivity() instanceof CommonActivity)
        {
            CommonActivity activity = (CommonActivity) getActivity();

            activity.getBottomMenuBar().setVisibility(View.GONE);
            activity.setViewPagerVisibility(View.GONE);
            activity.addOnBackPressedListener(() ->
            {
                activity.getBottomMenuBar().setVisibility(View.VISIBLE);
                activity.setViewPagerVisibility(View.VISIBLE);
                activity.removeWebserviceListener(this);
                return true;
            });
            activity.addWebServiceListener(this);
        }

        Common.getResidentProfile(getActivity());
        // Visibility depends only on the map having an entry; the option list below keeps only
        // non-blank names, in the map's iteration order.
        boolean showCategories = mCategories != null && mCategories.size() > 0;
        ArrayList<String> optionsCategories = new ArrayList<>();

        if (mCategories != null)
        {
            for (String key : mCategories.keySet())
            {
                String category = mCategories.get(key);

                if (category != null && category.length() > 0)
                {
                    optionsCategories.add(category);
                }
            }
        }

        // The leading empty option lets the user clear the category. It is added only when at
        // least one real name exists, so names A and B give the list "", A, B in map order.
        if (optionsCategories.size() > 0)
        {
            optionsCategories.add(0, "");
        }

        mCategoryDropDown = result.findViewById(R.id.dd_fragment_property_bulletin_board_new_post_category);
        mCategoryDropDown.setVisibility(showCategories ? View.VISIBLE : View.GONE);
        mCategoryDropDown.setTitle(getString(R.string.category));
        // An edited post opens showing its existing category name before the options are attached.
        mCategoryDropDown.setText(mEditedPost.getCategoryName());
        mCategoryDropDown.selectOption(mEditedPost.getCategoryName());
        mCategoryDropDown.setOptions(optionsCategories);
        mCategoryDropDown.setShowSearchBar(true);
        mCategoryDropDown.setOnOptionSelectedListener((view, value, index) ->
        {
            // Selections that arrive after the view is gone are ignored.
            if (getView() == null)
            {
                return;
            }

            if (value != null)
            {
                try
                {
                    // Choosing the blank option clears both the id and the name on the post.
                    if (value.trim().length() == 0)
                    {
                        mEditedPost.setCategoryId("");
                        mEditedPost.setCategoryName("");

                        return;
                    }

                    // Maps the chosen name back to its id with a case-insensitive match. If two
                    // ids share a name, the first in the map's iteration order wins. A name with
                    // no match leaves the post's category unchanged.
                    for (String key : mCategories.keySet())
                    {
                        String category = mCategories.get(key);

                        if (category != null && category.compareToIgnoreCase(value) == 0)
                        {
                            mEditedPost.setCategoryId(key);
                            mEditedPost.setCategoryName(category);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }
            }
        });
        mCategoryDropDown.setEnabled(true);
        mCategoryDropDown.setValidationMode(0);

        mPhotoContainer = result.findViewById(R.id.container_fragment_bulletin_board_new_post_photos);
        // Photos can only be attached to a new post: a post id above zero hides the thumbnail
        // strip here and the add button below.
        mPhotoContainer.setVisibility(mEditedPost.getPostId() > 0 ? View.GONE : View.VISIBLE);
        // Shows the counter only when the resident profile allows image uploads.
        result.findViewById(R.id.lbl_fragment_bulletin_board_new_post_count).setVisibility(Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() ? View.VISIBLE : View.GONE);

        mMessageText = result.findViewById(R.id.fet_fragment_bulletin_board_new_post_message);
        mMessageText.setValidationMode(7);
        // The message is valid only if it has at least one non-whitespace character; the rule also
        // sets or clears the inline error text on the text layout.
        mMessageText.addValidationRule((FormControl control) ->
        {
            boolean isValid = mMessageText.getValue() != null && mMessageText.getValue().trim().length() > 0;
            mMessageText.getTextLayout().setError(!isValid ? getString(R.string.invalid_message) : "");

            return isValid;
        });
        mMessageText.addOnValidateListener((View control) ->
        {

        });
        // The Done action and input type are set on the inner EditText, which is then filled from
        // the post so an existing post opens with its text.
        mMessageText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMessageText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageText.getEditText().setText(mEditedPost.getMessage());

        Button addButton = result.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit);
        // mutate() gives this button its own drawable state, so tinting it with the secondary
        // color does not tint other views that share the same background drawable.
        addButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        addButton.setEnabled(true);
        addButton.setOnClickListener((View view) ->
        {
            // Category validation runs only when the picker is visible, and the && short-circuits,
            // so an invalid message skips it.
            if (mMessageText.validate() && (!showCategories || mCategoryDropDown.validate()))
            {
                mEditedPost.setMessage(mMessageText.getValue());

                // Any running submit is cancelled before a new one starts, so mNewPostTask tracks
                // at most one request.
                if (mNewPostTask != null)
                {
                    mNewPostTask.cancel(true);
                }
                mNewPostTask = new BulletinBoardPostSetTask();
                // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of
                // queuing on the default serial executor.
                mNewPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Created in code and never added to the layout; it only supplies the options dialog that
        // the add-image button opens. Index 0 is the camera and index 1 is the album, matching the
        // order of the option list.
        IconActionDropDown photoDropDown = new IconActionDropDown(getContext());
        photoDropDown.setTitle(getString(R.string.photos));
        photoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        photoDropDown.setOnOptionSelectedListener((view, value, index) ->
        {
            if (index == 0)
            {
                try
                {
                    // The camera path checks, in order, that the device has a camera, that the
                    // post holds fewer than 10 photos and that CAMERA permission is granted; the
                    // permission request uses request code 1.
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    {
                        Snackbar.make(result, getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
                    }
                    else if (mEditedPost.getPhotos().size() >= 10)
                    {
                        // The same 10-photo cap is checked in the album branch and in
                        // onPhotosUpdated for the add button.
                        Snackbar.make(result, getString(R.string.photos_max, 10), Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

                        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
                        {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                        else
                        {
                            takePhotos();
                        }
                    }
                }
                catch (Exception e)
                {
                    Common.logException(e);
                    // Any exception while checking the camera, the limit or the permission shows
                    // the general error with 501.
                    Snackbar.make(result, getString(R.string.err_msg_general) + " (501)", Snackbar.LENGTH_LONG).show();
                }
            }
            else if (index == 1)
            {
                // The album path needs no runtime permission. ACTION_GET_CONTENT with an image
                // MIME type and CATEGORY_OPENABLE asks for a URI that can be opened as a stream,
                // returned with request code 100.
                if (mEditedPost.getPhotos().size() < 10)
                {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
                }
                else
                {
                    // At the limit the album path shows an indefinite snackbar that stays until
                    // dismissed with OK, unlike the camera path's long snackbar.
                    Snackbar snack = Snackbar.make(result, getString(R.string.photos_max, 10), Snackbar.LENGTH_INDEFINITE);
                    snack.setAction(getString(android.R.string.ok), v -> snack.dismiss());
                    snack.show();
                }
            }
        });

        mAddImageBtn = result.findViewById(R.id.btn_fragment_bulletin_board_new_post_add_image);
        mAddImageBtn.setOnClickListener((View view) ->
        {
            photoDropDown.showOptionsDialog();
        });
        // Initial add-button state; onPhotosUpdated recomputes it with the photo limit added.
        mAddImageBtn.setVisibility(Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() && mEditedPost.getPostId() <= 0 ? View.VISIBLE : View.GONE);

        // Sets the counter's visibility from the post id alone, hiding it only for an existing
        // post.
        result.findViewById(R.id.lbl_fragment_bulletin_board_new_post_count).setVisibility(mEditedPost.getPostId() > 0 ? View.GONE : View.VISIBLE);

        // Accessibility testing
        if (Common.IS_QA)
        {
            mMessageText.getEditText().setContentDescription(getString(R.string.acc_id_bulletin_board_new_message));
            addButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        return result;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check if user should be logged out due to inactivity
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.property_bb_new));

        // Runs on every resume, so thumbnails are rebuilt after returning from the photo gallery
        // and after recreation, when encoded images are read back from their temp files.
        restorePhotos();
    }

    @Override
    public void onStop()
    {
        try
        {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which hides
            // the progress dialog.
            if (mNewPostTask != null)
            {
                mNewPostTask.cancel(true);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        /* Move encoded photos to temp files before saving state */
        for (int i = 0; i < mEditedPost.getPhotos().size(); i++)
        {
            Photo currentPhoto = mEditedPost.getPhotos().get(i);

            // A photo that still holds Base64 data is written to a temp file named by its index,
            // for example "2" for the third photo. Its string is then cleared, so the serialized
            // post carries only the path, and restorePhotos later refills the string from that
            // path.
            if (currentPhoto.getEncodedPhotoString() != null && currentPhoto.getEncodedPhotoString().length() > 0)
            {
                currentPhoto.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), currentPhoto.getEncodedPhotoString(), Integer.toString(i)));
                currentPhoto.setEncodedPhotoString("");
            }
        }

        // Saved after the loop, so the stored post already holds file paths instead of encoded
        // image data. mPhotoPath is saved too, so a camera result that arrives after recreation
        // still finds its file.
        outState.putSerializable(BUNDLE_KEY_EDITED_POST, mEditedPost);
        outState.putString(BUNDLE_KEY_PHOTO_PATH, mPhotoPath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // Hide all menu options
        for (int i = 0; i < menu.size(); i++)
        {
            // Only an item with the id action_hidden stays visible; every other item in the menu
            // is hidden for this screen.
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_hidden);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The action bar's up button behaves like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are split: RESULT_CANCELED is silent, and any other code shows error 500.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // Request code 100 is the album picker started from the photo menu.
                case 100:
                {
                    // Local photo selected
                    InputStream inputStream = null;

                    try
                    {
                        inputStream = getActivity().getContentResolver().openInputStream(data.getData());

                        // The first pass with inJustDecodeBounds only reads the image size into o,
                        // without allocating pixels. The stream is then closed and reopened,
                        // because that pass consumed it.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, o);
                        inputStream.close();
                        o.inJustDecodeBounds = false;

                        Bitmap decodedBitmap;

                        try
                        {
                            // The second pass decodes with a sample size computed for a 1024 by
                            // 1024 target, and any error or out-of-memory retries with a 512 by
                            // 512 target. If the retry also fails, the outer catches show 503, or
                            // 504 when the URI cannot be opened.
                            o.inSampleSize = Common.calculateInSampleSize(o, 1024, 1024);
                            inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                            decodedBitmap = BitmapFactory.decodeStream(inputStream, null, o);
                        }
                        catch (OutOfMemoryError | Exception e)
                        {
                            // Retry with a smaller sample size
                            o.inSampleSize = Common.calculateInSampleSize(o, 512, 512);
                            o.inJustDecodeBounds = false;

                            inputStream.close();
                            inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                            decodedBitmap = BitmapFactory.decodeStream(inputStream, null, o);
                        }

                        // Encoding runs off the main thread; when it finishes, the task appends
                        // the photo to the post and redraws the thumbnails.
                        new BulletinBoardPhotoEncodeFromBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, decodedBitmap);
                    }
                    catch (OutOfMemoryError om)
                    {
                        Common.logException(om);

                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        Common.logException(e);

                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 504", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e)
                    {
                        Common.logException(e);

                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    finally
                    {
                        // Closes whichever stream is still open, including the reopened one.
                        if (inputStream != null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch (Exception e)
                            {
                                Common.logException(e);
                            }
                        }
                    }

                    break;
                }
                // Request code 200 is the camera capture from takePhotos. The image is read from
                // mPhotoPath, the file passed as EXTRA_OUTPUT, rather than from data.
                case 200:
                {
                    try
                    {
                        new BulletinBoardPhotoEncodeFromFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoPath);
                    }
                    catch (OutOfMemoryError om)
                    {
                        Common.logException(om);

                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 502", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e)
                    {
                        Common.logException(e);

                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 501", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
        }
        else if (resultCode != Activity.RESULT_CANCELED)
        {
            if (getView() != null)
            {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 500", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PhotoFragment callback: replaces the post's whole photo list with the one the gallery hands
     * back, then redraws.
     */
    @Override
    public void onPhotoDeleted(ArrayList<Photo> photos)
    {
        mEditedPost.setPhotos(photos);
        onPhotosUpdated();
    }

    @Override
    public void onDataLoaded(Bundle bundle)
    {
        if (getView() == null)
        {
            return;
        }

        // Only a bundle with type "BulletinBoard" and isFirstLoad false closes this screen; the
        // first load and other types are ignored.
        if (bundle.containsKey("type") && bundle.containsKey("isFirstLoad"))
        {
            if (bundle.getString("type").equals("BulletinBoard"))
            {
                if (!bundle.getBoolean("isFirstLoad"))
                {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    private void onPhotosUpdated()
    {
        // Skipped when there is no view, for example when a task finishes after the view is
        // destroyed; the photo stays in mEditedPost and is drawn at the next onResume.
        if (getView() == null)
        {
            return;
        }

        // A null post or photo list counts as zero photos; with 3 photos the label reads "3/10",
        // and Locale.US keeps the digits ASCII.
        final int photoCount = mEditedPost != null && mEditedPost.getPhotos() != null ? mEditedPost.getPhotos().size() : 0;
        TextView countLbl = getView().findViewById(R.id.lbl_fragment_bulletin_board_new_post_count);
        countLbl.setText(String.format(Locale.US, "%d/%d", photoCount, 10));

        /* Set up photo editing */
        mPhotoContainer.removeAllViews();
        // The strip is rebuilt from scratch on each call. Each thumbnail is a square of this
        // dimension, which is also the decode target, so only small bitmaps are loaded.
        int imageSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);

        for (int i = 0; i < photoCount; i++)
        {
            final Photo currentPhoto = mEditedPost.getPhotos().get(i);

            final ImageView photo = new ImageView(getActivity());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            photo.setContentDescription(getString(R.string.property_bb_photo));

            int tilePadding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
            ((LinearLayout.LayoutParams) photo.getLayoutParams()).setMargins(0, tilePadding, tilePadding, tilePadding);
            // Copied to a final local for the click lambda, so the gallery opens at this photo's
            // position.
            final int photoIndex = i;
            photo.setOnClickListener((View view) ->
            {
                // Start photo gallery fragment
                PhotoFragment galleryFragment = PhotoFragment.newInstance(mEditedPost.getPhotos(), photoIndex);
                // The gallery replaces this fragment in the activity's content container and goes
                // on the back stack, so back returns here and onResume redraws. Deletions come
                // back through onPhotoDeleted.
                galleryFragment.setTargetFragment(this, 0);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_common_content, galleryFragment, "bulletin_board_photo_fragment");
                transaction.addToBackStack("bulletin_board_photo_fragment");
                transaction.commit();
            });

            // A photo that fails to decode is logged and left as an empty tile instead of stopping
            // the loop.
            try
            {
                photo.setImageBitmap(Common.decodeBitmap(getActivity(), currentPhoto.getEncodedPhotoString(), imageSize, imageSize));
            }
            catch (Exception e)
            {
                Common.logException(e);
            }

            mPhotoContainer.addView(photo);
        }

        // Calculate photo button visibility
        mAddImageBtn.setVisibility(Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() && mEditedPost.getPhotos().size() < 10 && mEditedPost.getPostId() <= 0 ? View.VISIBLE : View.GONE);
    }

    private void restorePhotos()
    {
        // Refills the Base64 string of each photo that has a temp file path but no string, which
        // is how onSaveInstanceState leaves them; photos that still hold data are skipped.
        for (Photo currentPhoto : mEditedPost.getPhotos())
        {
            if (currentPhoto.getPhotoFilePath() != null && currentPhoto.getPhotoFilePath().length() > 0)
            {
                if (currentPhoto.getEncodedPhotoString() == null || currentPhoto.getEncodedPhotoString().length() == 0)
                {
                    String encodedImage = Common.readEncodedBitmapFromTempFile(getActivity(), currentPhoto.getPhotoFilePath());
                    currentPhoto.setEncodedPhotoString(encodedImage);
                }
            }
        }

        // Redraws even when nothing was restored, so the counter and the add button always match
        // the list.
        onPhotosUpdated();
    }

    /**
     * Creates an empty JPEG file and starts the camera app writing into it with request code 200;
     * the path stays in mPhotoPath for the result.
     */
    private void takePhotos()
    {
        // Cleared first, so a failed file creation leaves no stale path for the 200 result.
        mPhotoPath = "";
        File photoFile = null;

        try
        {
            // Locale.US keeps the timestamp's digits ASCII. createTempFile adds a random number
            // between the prefix and ".jpg", so two captures in the same second still get distinct
            // files in the app's external Pictures directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentBulletinBoardPhoto_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    storageDir /* directory */);
        }
        catch (Exception e)
        {
            Common.logException(e);

            if (getView() != null)
            {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (501)", Snackbar.LENGTH_LONG).show();
            }
        }

        if (photoFile != null)
        {
            mPhotoPath = photoFile.getAbsolutePath();

            // The camera app receives a content URI from the FileProvider whose authority is this
            // package name plus ".provider", rather than a raw file path.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // On Lollipop and later the grant flags go on the intent; on older versions, read and
            // write access to the URI is granted explicitly to every activity that can handle the
            // capture intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else
            {
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList)
                {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // start the image capture Intent
            startActivityForResult(takePictureIntent, 200);
        }
        else if (getView() != null)
        {
            Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 501", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Sends mEditedPost to the service on a background thread. A failure records an error message
     * or code on the service object and cancels the task, so onCancelled runs instead of
     * onPostExecute and shows the error.
     */
    private class BulletinBoardPostSetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Carries both the call and its outcome; the error message and error code are read back on
         * the main thread after the call.
         */
        private final BulletinBoardPostSetWs mWebService = new BulletinBoardPostSetWs();

        @Override
        protected void onPreExecute()
        {
            if (getActivity() instanceof CommonActivity)
            {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            try
            {
                // mEditedPost already holds the message that the submit click copied in before
                // starting this task.
                mWebService.setBulletinBoardPost(getActivity(), mEditedPost);
            }
            catch (RentCafeResidentException e)
            {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException e)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e)
            {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param)
        {
            try
            {
                Common.hideProgressDialog(getActivity());

                // A timeout error code logs the user out; otherwise an empty error message means
                // the save succeeded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else
                {
                    if (mWebService.getErrorMessage().length() == 0)
                    {
                        if (getActivity() instanceof CommonActivity)
                        {
                            // The confirmation's Done action refreshes the target fragment if it
                            // is a WebserviceActor, then goes back.
                            Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.property_bb_saved)),
                                "", null, true, null, null, getString(R.string.done).toUpperCase(),
                                (v) ->
                                {
                                    // This fragment is unregistered before refreshWebData, so it
                                    // stops receiving onDataLoaded calls; the explicit
                                    // onBackPressed below then closes it.
                                    if (getTargetFragment() != null && getTargetFragment() instanceof CommonActivity.WebserviceActor)
                                    {
                                        if (getActivity() instanceof CommonActivity)
                                        {
                                            ((CommonActivity) getActivity()).removeWebserviceListener(PropertyBulletinBoardPostNewFragment.this);
                                        }

                                        ((CommonActivity.WebserviceActor) getTargetFragment()).refreshWebData();
                                    }

                                    if (getActivity() != null)
                                    {
                                        getActivity().onBackPressed();
                                    }
                                }
                            );
                        }
                    }
                    else
                    {
                        // A non-empty error message from a completed call is shown in an
                        // information dialog unless the fragment is detached.
                        if (!isDetached())
                        {
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Common.logException(e);

                try
                {
                    if (getView() != null && isAdded())
                    {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                Common.hideProgressDialog(getActivity());

                // Shows the service's message when one was set, as on the
                // RentCafeResidentException path. Otherwise a general snackbar covers certificate
                // errors, other exceptions and a cancel from submit or onStop while the view is
                // still attached.
                if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0 && !isDetached())
                {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
                else if (getView() != null && isAdded())
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }

    /**
     * Encodes the camera output file, whose path is the first parameter, into a Base64 string
     * bounded by 1024 by 1024, then appends it to the post as a new photo.
     */
    private class BulletinBoardPhotoEncodeFromFileTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            if (getActivity() instanceof CommonActivity)
            {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected String doInBackground(final String... params)
        {
            String encodedBitmap = "";

            try
            {
                if (params.length > 0)
                {
                    encodedBitmap = Common.imageFileToBase64String(params[0], 1024, 1024);
                }
            }
            catch (Throwable e)
            {
                Common.logException(e);
                // Catching Throwable also covers OutOfMemoryError; the cancel means onCancelled
                // only hides the progress dialog and no photo is added.
                cancel(true);
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute(final String param)
        {
            try
            {
                Common.hideProgressDialog(getActivity());

                Photo newPhoto = new Photo();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                // Embeds the list size before adding, so with 2 existing photos the name is
                // "ResidentAndroid_2_", then the timestamp and ".jpg".
                String fileName = "ResidentAndroid_" + mEditedPost.getPhotos().size() + "_" + timeStamp + ".jpg";

                // Add new photo to collection being edited
                newPhoto.setIsNew(true);
                newPhoto.setPhotoFileName(fileName);
                newPhoto.setEncodedPhotoString(param);
                // Marked new and appended last, so the 10-photo checks and the counter include it.
                mEditedPost.getPhotos().add(newPhoto);

                onPhotosUpdated();
            }
            catch (Exception e)
            {
                Common.logException(e);

                if (getView() != null)
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Same flow as the file task, but it starts from the bitmap that onActivityResult decoded from
     * the album URI.
     */
    private class BulletinBoardPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            if (getActivity() instanceof CommonActivity)
            {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected String doInBackground(final Bitmap... params)
        {
            String encodedBitmap = "";

            if (params != null)
            {
                try
                {
                    if (params.length > 0)
                    {
                        // The bitmap is scaled into a 1024 by 1024 bound while encoding; any
                        // Throwable cancels the task.
                        encodedBitmap = Common.bitmapToBase64String(params[0], 1024, 1024);
                    }
                }
                catch (Throwable e)
                {
                    Common.logException(e);
                    cancel(true);
                }
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute(final String param)
        {
            try
            {
                Common.hideProgressDialog(getActivity());

                // A photo is appended only when encoding produced a non-empty string; the
                // thumbnails are redrawn either way.
                if (param != null && param.length() > 0)
                {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    // With 2 existing photos the name starts "ResidentAndroid2_", then the
                    // timestamp and ".jpg".
                    String fileName = "ResidentAndroid" + mEditedPost.getPhotos().size() + "_" + timeStamp + ".jpg";

                    Photo newPhoto = new Photo();
                    newPhoto.setIsNew(true);
                    newPhoto.setPhotoFileName(fileName);
                    newPhoto.setEncodedPhotoString(param);
                    mEditedPost.getPhotos().add(newPhoto);
                }

                onPhotosUpdated();
            }
            catch (Throwable e)
            {
                Common.logException(e);

                if (getView() != null)
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // Hides the dialog opened in onPreExecute; nothing is added to the post.
            Common.hideProgressDialog(getActivity());
        }
    }
}
