/*
 * Shows one bulletin board post and its comments in a RecyclerView, and lets the resident reply to
 * it. onCreate reads the post and the category map from the fragment arguments. onCreateView then
 * turns the host CommonActivity's bottom action button into a reply button, wires the input field
 * and send button, and registers a web service listener. Sending a reply builds a
 * BulletinBoardComment and runs CommentSetTask, which posts it off the main thread and, on
 * success, asks the activity to refresh. The refreshed data comes back through
 * mDataChangedListener, which swaps in the matching post and rebinds BoardAdapter, where row 0 is
 * the post and the later rows are its comments.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.BulletinBoardCommentSetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PropertyBulletinBoardPostFragment extends Fragment implements CommonActivity.ActionButtonListener {
	/**
	 * Argument keys. The categories and initiate-reply keys are also reused when building the
	 * bundle for the edit screen.
	 */
	final static String BUNDLE_KEY_BULLETIN_BOARD_POST = "bundle_key_bulletin_board_post";
	final static String BUNDLE_KEY_INITIATE_REPLY = "bundle_key_bb_initiate_reply";
	final static String BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES = "bundle_key_bulletin_board_categories";

	/**
	 * The post being displayed. BoardAdapter's getItemCount and onBindViewHolder dereference it,
	 * and mDataChangedListener replaces it with the refreshed copy whose id matches.
	 */
	private BulletinBoardPost mPost = null;
	private BottomMenuBar mBottomMenu;
	private LinearLayout mInputSection;
	private EditText mInputField;
    protected RecyclerView mRecyclerView;
	/**
	 * Created in onCreate so it already exists when onCreateView attaches it to the RecyclerView.
	 */
	private BoardAdapter mPropertyBulletinBoardListAdapter;
	/**
	 * Passed on to the edit screen. onCreate guarantees it is non-null.
	 */
	private HashMap<String, String> mCategories;
	/**
	 * One-shot flag from the arguments: onResume opens the reply field once and then clears it.
	 */
	private boolean mStartWithReply = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mPost = null;

        mPropertyBulletinBoardListAdapter = new BoardAdapter();

		final Bundle args = getArguments();
		if (args != null) {
			// Each key is read only when present, so a missing key leaves the field default
			// (false, null or null).
			if (args.containsKey(BUNDLE_KEY_INITIATE_REPLY)) {
				mStartWithReply = args.getBoolean(BUNDLE_KEY_INITIATE_REPLY);
			}
			if (args.containsKey(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES)) {
				mCategories = (HashMap<String, String>) args.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES);
			}
			if (args.containsKey(BUNDLE_KEY_BULLETIN_BOARD_POST)) {
                mPost = (BulletinBoardPost) args.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_POST);
			}
		}
		
		// Falls back to an empty map so the edit screen always receives a non-null category map.
		if (mCategories == null) {
			mCategories = new HashMap<>();
		}

		// Without a post there is nothing to show, so the fragment asks its activity to go back.
		if (mPost == null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);

		// Only a CommonActivity host supplies the bottom menu and the listener hooks. Here the
		// action button is switched to a reply icon and the activity's view pager is hidden.
		if (getActivity() instanceof CommonActivity) {
			final CommonActivity activity = (CommonActivity) getActivity();
			mBottomMenu = activity.getBottomMenuBar();
			activity.addWebServiceListener(mDataChangedListener);
			mBottomMenu.getActionButton().setImageResource(R.drawable.ic_reply);
			mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_reply : R.string.property_bb_reply));
			activity.setViewPagerVisibility(View.GONE);

			// The back listener undoes every change made above: it shows the action button and the
			// menu bar, makes the view pager visible again, unregisters the data listener, closes
			// the keyboard and restores the "add" icon and description.
			activity.addOnBackPressedListener(() -> {
				mBottomMenu.showActionButton();
				mBottomMenu.setVisibility(View.VISIBLE);
				activity.setViewPagerVisibility(View.VISIBLE);
				activity.removeWebserviceListener(mDataChangedListener);
				Common.hideSoftKeyboard(activity);
				mBottomMenu.getActionButton().setImageResource(R.drawable.ic_add);
				mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
				return true;
			});
		}
		
		mInputSection = mainView.findViewById(R.id.section_fragment_bulletin_board_post_new_comment);
		mInputField = mainView.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment);
		// On the IME send action, non-blank text is sent and blank text just closes the input.
		// Returning false leaves the event unconsumed.
		mInputField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Trimming makes whitespace-only input such as "   " count as empty.
                if (mInputField.getText().toString().trim().length() != 0) {
                    sendReply();
                } else {
                    hideReplyField();
                    mBottomMenu.showActionButton();
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            }
            return false;
        });

		ImageView sendButton = mainView.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send);
		if (Common.IS_QA) {
			sendButton.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_send));
		}
		sendButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
		// The send button follows the same blank-or-send rule as the keyboard's send action.
		sendButton.setOnClickListener(v -> {
			if (mInputField.getText().toString().trim().length() != 0) {
				sendReply();
			} else {
				hideReplyField();
				mBottomMenu.showActionButton();
				mBottomMenu.setVisibility(View.VISIBLE);
			}
		});

		mRecyclerView = mainView.findViewById(R.id.container_fragment_bulletin_board_content);
        // A vertical list: the post on top, its comments below.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

		return mainView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceSaved) {
		super.onActivityCreated(savedInstanceSaved);
		Common.checkUserInactivity(getActivity());

		Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opening the field here, rather than in onCreate, means the views and keyboard exist.
		// Clearing the flag stops the field from reopening every time the fragment resumes.
		if (mStartWithReply) {
			showReplyField();
			mStartWithReply = false;
		}
	}

	@Override
	public void onActionButtonPressed() {
		showReplyField();
		mBottomMenu.setVisibility(View.GONE);
		mBottomMenu.hideActionButton();
	}
	
	/**
	 * The field takes focus before the keyboard is shown, so typing goes straight into it.
	 */
	private void showReplyField() {
		mBottomMenu.hideActionButton();
		mInputSection.setVisibility(View.VISIBLE);
		mInputField.requestFocus();
		if (Common.IS_QA) {
			mInputField.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_input));
		}
		Common.showSoftKeyboard(getActivity());
	}

	private void hideReplyField() {
		// Shows only the action button. Callers restore the bottom menu bar's visibility
		// themselves.
		mBottomMenu.getActionButton().show();
		mInputSection.setVisibility(View.GONE);
		Common.hideSoftKeyboard(getActivity());
	}
	
	private void sendReply() {
		// The input is hidden before the text is read, but the text itself is still available to
		// read.
		hideReplyField();
		
		if (mInputField != null) {
			// Only emptiness is checked here. The text is sent untrimmed, so "  hi " keeps its
			// spaces.
			if (mInputField.getText() != null && mInputField.getText().toString().length() > 0) {
                BulletinBoardComment comment = new BulletinBoardComment();
                comment.setPostId(mPost.getPostId());
                comment.setMessage(mInputField.getText().toString());
				// The task runs asynchronously. The field is cleared straight away, whether or not
				// the request later succeeds.
				new CommentSetTask().execute(comment);
			}
			mInputField.setText("");
		}
		mBottomMenu.showActionButton();
		mBottomMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Lifecycle: onPreExecute shows a progress dialog and doInBackground posts the comment.
	 * AsyncTask then calls onPostExecute, or onCancelled instead when doInBackground called
	 * cancel.
	 */
	private class CommentSetTask extends AsyncTask<BulletinBoardComment, Void, Void> {
		/**
		 * A new web service object per task. It carries the error code and message that
		 * onPostExecute reads after the call.
		 */
		private final BulletinBoardCommentSetWs mWebService = new BulletinBoardCommentSetWs();

		@Override
		protected void onPreExecute() {
			try {
				// The fragment may already be detached or the activity finishing, so the dialog is
				// shown only when a live CommonActivity is present.
				if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof CommonActivity) {
					((CommonActivity) getActivity()).showProgressDialog(false);
				}
			} catch (Exception exc) {
				Common.logException(exc);
			}
		}

		@Override
		protected Void doInBackground(final BulletinBoardComment... params) {
			try {
                // Only the first comment passed to execute is posted.
                if (params.length > 0) {
                    mWebService.setComment(params[0]);
                    mWebService.setBulletinBoardComment(getActivity());
                }
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exc) {
                Common.logException(exc);
                cancel(true);
            }

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			try {
				Common.hideProgressDialog(getActivity());
				
				// A timeout error logs the user out. An empty error message counts as success: it
				// logs analytics and refreshes web data, and the new data arrives through
				// mDataChangedListener. A non-empty message only hides the dialog.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyBulletinBoardCommentCreated.name());

					if (getActivity() instanceof CommonActivity) {
						((CommonActivity) getActivity()).refreshWebData();
					}
				}
			} catch (Exception exc) {
				Common.logException(exc);
				// Any exception while handling the result is reported with the general error
				// message.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// getString needs an attached fragment, so the general error snackbar is shown
				// only while the fragment is added. The specific error stored on the web service
				// is not displayed.
				if (isAdded()) {
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
				Common.hideProgressDialog(getActivity());
			} catch (Exception exc) {
				Common.logException(exc);
			}
		}

		/**
		 * The snackbar needs a root view, so it is skipped when the view is gone. The progress
		 * dialog is hidden either way.
		 */
		private void onAsyncTaskFailed(final String errorMessage) {
			try {
				if (getView() != null) {
					Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
				}
				Common.hideProgressDialog(getActivity());
			} catch (Exception e) {
				Common.logException(e);
			}
		}
	}

    /**
     * Two row types: type 0 inflates the post layout and type 1 the comment layout, as decided by
     * getItemViewType.
     */
    protected class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // getItemViewType only produces 0 or 1, so the null fallback is not reached through
            // it.
            switch (viewType) {
                case 0:
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_post, parent, false);
                    return new BoardPost(layout);
                case 1:
                    layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_comment, parent, false);
                    return new BoardComment(layout);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            BoardComment commentHolder;
            BulletinBoardComment commentData;
            String names;
            String name1;
            String name2;

            switch (holder.getItemViewType()) {
                case 0:
                    BoardPost postHolder = (BoardPost) holder;
                    BulletinBoardPost postData = mPost;

                    names = "";
                    // Post initials are the first characters of the first and last space-separated
                    // tokens. For example, "Ana Maria Lopez" splits to [Ana, Maria, Lopez] and
                    // gives "AL", and "Ana" gives "A". Empty tokens from double spaces add
                    // nothing, because of the length checks.
                    String[] tokens = postData.getPosterName().trim().split(" ");
                    if (tokens.length >= 2) {
                        name1 = tokens[0].trim();
                        if (name1.length() > 0) {
                            names = Character.toString(name1.charAt(0));
                        } else names = name1;
                        name2 = tokens[tokens.length - 1].trim();
                        if (name2.length() > 0) {
                            names += Character.toString(name2.charAt(0));
                        } else names += name2;
                    } else if (tokens.length >= 1) {
                        name1 = tokens[0].trim();
                        if (name1.length() > 0) {
                            names = Character.toString(name1.charAt(0));
                        } else names = name1;
                    }

                    // A missing created date falls back to the current time, so the date label is
                    // never empty.
                    Date date = postData.getCreatedDate() != null ? postData.getCreatedDate().getTime() : new Date();

                    // Post initials are upper-cased. Comment initials, further down, keep their
                    // original case.
                    postHolder.lblInitials.setText(names.toUpperCase());
                    postHolder.lblName.setText(postData.getPosterName());
                    postHolder.lblMessage.setText(postData.getMessage());
                    postHolder.lblDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));
                    // The reply count is the size of the post's comment list.
                    postHolder.lblReplyCount.setText(getString(R.string.property_bb_comments, postData.getComments().size()));

                    // Photo URLs are gathered into an ImageSwiperAdapter for the pager. Without
                    // photos, the pager is hidden.
                    if (postData.getPhotos().size() > 0) {
                        postHolder.photoSection.setVisibility(View.VISIBLE);

                        ArrayList<String> photoList = new ArrayList<>();
                        for (Photo photo : postData.getPhotos()) {
                            photoList.add(photo.getPhotoUrl());
                        }
                        ImageSwiperAdapter photoAdapter = new ImageSwiperAdapter(photoList, getString(R.string.property_bb_photo));
                        postHolder.photoSection.setAdapter(photoAdapter);
                        photoAdapter.setFragment(PropertyBulletinBoardPostFragment.this);
                    } else {
                        postHolder.photoSection.setVisibility(View.GONE);
                    }

                    // The edit click acts only on posts deleted by a moderator. In HomeActivity it
                    // opens a CommonActivity, through a navigation link, straight into the
                    // new-post fragment with the post and categories as its arguments. Otherwise
                    // it replaces the common content container, forwarding this fragment's target
                    // fragment and adding the change to the back stack.
                    postHolder.editButton.setOnClickListener(v -> {
                        if (postData.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR) {
                            if (getActivity() instanceof HomeActivity) {
                                final Bundle bundle = new Bundle();
                                bundle.putSerializable(PropertyBulletinBoardPostNewFragment.BUNDLE_KEY_EDITED_POST, postData);
                                bundle.putSerializable(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES, mCategories);
                                bundle.putBoolean(BUNDLE_KEY_INITIATE_REPLY, false);

                                final Bundle activityArgs = new Bundle();
                                activityArgs.putInt("bundle_key_common_activity_type", 2);
                                activityArgs.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                                activityArgs.putParcelable("bundle_straight_to_fragment_args", bundle);

                                final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(getString(R.string.property_bb_new), CommonActivity.class, activityArgs, null, "");
                                ((HomeActivity) getActivity()).onMenuItemClicked(link);
                            } else {
                                final Fragment frag = PropertyBulletinBoardPostNewFragment.newInstance(postData, mCategories);
                                frag.setTargetFragment(getTargetFragment(), 0);

                                final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                                trans.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                                trans.replace(R.id.container_activity_common_content, frag);
                                trans.addToBackStack(null);
                                trans.commit();
                            }
                        }
                    });

		            // The QA build tags these labels with the row position.
		            if (Common.IS_QA) {
			            postHolder.lblName.setContentDescription(getString(R.string.acc_id_bulletin_board_name, position));
			            postHolder.lblDate.setContentDescription(getString(R.string.acc_id_bulletin_board_date, position));
			            postHolder.lblMessage.setContentDescription(getString(R.string.acc_id_bulletin_board_message, position));
			            postHolder.lblReplyCount.setContentDescription(getString(R.string.acc_id_bulletin_board_comments, position));
		            }

                    // Called after binding, so the status section, edit button and button bar
                    // match the post's moderation status.
                    postHolder.updateWithStatus(postData.getStatus());
                    break;
                case 1:
                    commentHolder = (BoardComment) holder;
                    // Row 0 is the post, so comment rows are shifted by one: position 3 maps to
                    // comment index 2.
                    commentData = mPost.getComments().get(position - 1);
                    names = "";

                    String[] nameTokens = commentData.getCommenterName().trim().split(" ");
                    if (nameTokens.length >= 2) {
                        // Comment initials are the first characters of the first and last tokens,
                        // so "Ana Lopez" gives "AL". A single non-empty token gives its first
                        // character.
                        names = nameTokens[0].charAt(0) + String.valueOf(nameTokens[nameTokens.length - 1].charAt(0));
                    } else if (nameTokens.length > 0 && nameTokens[0] != null && nameTokens[0].length() > 0) {
                        names = nameTokens[0].substring(0, 1);
                    }

                    // The weekday-first pattern puts the day before the month when the DMY
                    // preference is set, and the month first otherwise.
                    String dateFormat = Formatter.useDMYForDateFormat(getActivity())
                            ? "EEEE d MMM yyyy" : "EEEE MMM d, yyyy";
                    commentHolder.lblInitials.setText(names);
                    commentHolder.lblName.setText(commentData.getCommenterName());
                    commentHolder.lblMessage.setText(commentData.getMessage());
                    commentHolder.lblDate.setText(Formatter.fromCalendarToString(commentData.getCreatedDate(), dateFormat));
                    // The pending label is visible only for comments awaiting approval.
                    commentHolder.setPending(commentData.getStatus() == Common.BulletinBoardStatus.PENDING_APPROVAL);

                    if (Common.IS_QA) {
                        commentHolder.lblName.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_name), position));
                        commentHolder.lblDate.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_date), position));
                        commentHolder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_message), position));
                    }
                    break;
            }
        }

        // The post itself is the first row, its comments follow
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // One post row plus one row per comment: three comments give four rows.
            return mPost.getComments().size() + 1;
        }

        /**
         * Holds the post row views. The constructor tints the icons with the secondary color and
         * hides the in-row reply container, because replying goes through the bottom action
         * button.
         */
        class BoardPost extends RecyclerView.ViewHolder {
            TextView lblInitials;
            TextView lblName;
            TextView lblDate;
            TextView lblMessage;
            TextView lblReplyCount;
            ViewPager photoSection;
            View container;
	        private TextView lblStatus;
            View buttonSection;
            View editButton;
            View commentButton;
	        View statusSection;

            BoardPost(final LinearLayout view) {
                super(view);
                container = view;
                lblInitials = view.findViewById(R.id.icon_view_bulletin_board_post_profile);
                lblName = view.findViewById(R.id.lbl_view_bullet_board_post_name);
                lblDate = view.findViewById(R.id.lbl_view_bullet_board_post_date);
                lblMessage = view.findViewById(R.id.lbl_view_bulletin_board_post_content);
                lblReplyCount = view.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
	            lblStatus = view.findViewById(R.id.lbl_view_bulletin_board_post_status);
	            ImageView imageView = view.findViewById(R.id.icon_view_bulletin_board_post_comments);
	            imageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
	            imageView = view.findViewById(R.id.img_view_bulletin_board_post_reply);
	            imageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
	            imageView = view.findViewById(R.id.img_view_bulletin_board_post_edit);
	            imageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                photoSection = view.findViewById(R.id.pager_view_bullet_board_post_images);
                buttonSection = view.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
                editButton = view.findViewById(R.id.container_view_bulletin_board_post_edit);
                commentButton = view.findViewById(R.id.container_view_bulletin_board_post_message_count);
	            statusSection = view.findViewById(R.id.container_view_bulletin_board_post_status);
	            view.findViewById(R.id.container_view_bulletin_board_post_reply).setVisibility(View.GONE);
            }

	        /**
	         * PENDING_APPROVAL shows the status and hides both edit and the button bar.
	         * DELETED_BY_MODERATOR shows the status and the edit button, the only state the edit
	         * click acts on. Other statuses hide the status section and show the button bar.
	         */
	        void updateWithStatus(final Common.BulletinBoardStatus postStatus) {
		        switch (postStatus) {
			        case PENDING_APPROVAL:
				        statusSection.setVisibility(View.VISIBLE);
				        editButton.setVisibility(View.GONE);
				        lblStatus.setText(getString(R.string.property_bb_pending_approval));
                        buttonSection.setVisibility(View.GONE);
				        break;
			        case DELETED_BY_MODERATOR:
				        statusSection.setVisibility(View.VISIBLE);
				        editButton.setVisibility(View.VISIBLE);
				        lblStatus.setText(getString(R.string.property_bb_denied_by_moderator));
                        buttonSection.setVisibility(View.GONE);
				        break;
			        default:
				        statusSection.setVisibility(View.GONE);
                        buttonSection.setVisibility(View.VISIBLE);
				        break;
		        }
	        }
        }

        class BoardComment extends RecyclerView.ViewHolder {
            TextView lblInitials;
            TextView lblName;
            TextView lblDate;
            TextView lblMessage;
            TextView lblPending;

            BoardComment(final LinearLayout view) {
                super(view);
                lblInitials = view.findViewById(R.id.icon_view_bulletin_board_comment_profile);
                lblName = view.findViewById(R.id.lbl_view_bullet_board_comment_name);
                lblDate = view.findViewById(R.id.lbl_view_bullet_board_comment_date);
                lblMessage = view.findViewById(R.id.lbl_view_bullet_board_comment_message);
                lblPending = view.findViewById(R.id.lbl_view_bulletin_board_comment_pending);
            }

            /**
             * Shows the pending label for comments awaiting approval and removes it from the
             * layout otherwise.
             */
            void setPending(final boolean pending) {
                lblPending.setVisibility(pending ? View.VISIBLE : View.GONE);
            }
        }
    }

	/**
	 * Registered in onCreateView and removed by the back listener. On a "BulletinBoard" load it
	 * takes the refreshed post whose id equals the current one, then rebinds the list.
	 */
	private final CommonActivity.WebServiceListener mDataChangedListener = new CommonActivity.WebServiceListener() {

		@Override
		public void onDataLoaded(final Bundle bundle) {
			if (bundle != null && bundle.containsKey("type") && bundle.getString("type") != null) {
				if (bundle.getString("type").equals("BulletinBoard")) {
                    if (bundle != null && bundle.containsKey("posts")) {
                        final List<BulletinBoardPost> posts =  (ArrayList<BulletinBoardPost>) bundle.getSerializable("posts");

                        if (posts != null) {
                            for (BulletinBoardPost post : posts) {
                                // Only the first match is taken. If no post matches, the current
                                // mPost stays.
                                if (post.getPostId() == mPost.getPostId()) {
                                    mPost = post;
                                    break;
                                }
                            }
                        }
                    }
				}
			}

			// This runs for every load, whatever its type, so the list is rebound and scrolled
			// each time.
			mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
            // Scrolls to the last row. With four rows, that is position 3.
            mRecyclerView.getLayoutManager().scrollToPosition(mPropertyBulletinBoardListAdapter.getItemCount() -1 );
		}
	};
}
