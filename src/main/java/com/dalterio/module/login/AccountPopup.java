/*
 * Shows a dropdown list of saved accounts under an anchor view and reports what the user does to
 * an AccountSelectListener. The constructor runs setup, which builds the ListView, the PopupWindow
 * and the adapter, and showAt then shows or hides the popup. The popup, its click handlers and the
 * inner adapter all read and change one shared accounts list. Tapping or long-pressing a row
 * reports that account and closes the popup, and the row's delete icon removes the account from
 * stored records and from the list. Every close, however it happens, ends in the listener's
 * onDismiss.
 */
package com.dalterio.module.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalterio.framework.utils.DensityUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;

import java.util.ArrayList;

public class AccountPopup {
    private Context context;
    /**
     * The same list object goes to the adapter, so a row the adapter deletes also drops out of
     * what the click handlers index and what showAt checks for emptiness.
     */
    private ArrayList<AccountInfo> accounts;
    /**
     * Fixed for the popup's lifetime; when true, every row hides its delete icon.
     */
    private boolean deleteHidden;
    private AccountAdapter adapter;
    private ListView listView;
    private PopupWindow popupWindow;
    private int width;
    private AccountSelectListener listener;

    public AccountPopup(Context context, int width, ArrayList<AccountInfo> accounts, boolean deleteHidden, AccountSelectListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.deleteHidden = deleteHidden;
        setup(width, listener);
    }

    private void setup(int width, AccountSelectListener listener) {
        this.width = width;
        this.listener = listener;
        listView = new ListView(this.context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setCacheColorHint(Color.WHITE);
        listView.setFocusable(false);
        listView.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The background drawable is looked up by resource name through ResUtils, not by a
        // generated R id.
        listView.setBackgroundResource(ResUtils.getDrawableId("rsdk_account_pop_bg", context));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The account is reported before the dismiss, and the dismiss fires the onDismiss
                // callback, so the listener always gets onSelect first and onDismiss second.
                if (AccountPopup.this.listener != null) {
                    AccountPopup.this.listener.onSelect(accounts.get(position));
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // A long press acts exactly like a tap; returning true consumes it, so no ordinary click
        // follows for the same touch.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (AccountPopup.this.listener != null) {
                    AccountPopup.this.listener.onSelect(accounts.get(position));
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });

        // The width is the caller's value in pixels, the height is fixed at 138dp converted to
        // pixels, and the final true makes the window focusable.
        popupWindow = new PopupWindow(listView, width, DensityUtils.dpToPx(this.context, 138f), true);
        // An empty ColorDrawable still gives the window a background, which lets outside touches
        // reach the dismiss handling together with setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        adapter = new AccountAdapter(this.context, this.accounts);
        listView.setAdapter(this.adapter);
        adapter.notifyDataSetChanged();
        // This runs for every dismissal: a row tap, an outside touch, a second showAt call, or
        // deleting the last account.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (AccountPopup.this.listener != null) {
                    AccountPopup.this.listener.onDismiss();
                }
            }
        });
    }

    public void showAt(View anchorView, int offsetX, int offsetY) {
        if (popupWindow != null) {
            // Shows the list when it has entries and is hidden; otherwise dismisses it
            if (accounts != null && accounts.size() != 0 && !popupWindow.isShowing()) {
                // On API 24 and up the popup is placed by window coordinates. x is offsetX from
                // the window's left edge, not from the anchor, and y is the anchor's top plus its
                // height plus offsetY. An anchor at top 300 with height 120 and offsetY 10 gives y
                // = 430, just below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    anchorView.getLocationInWindow(location);
                    popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX, location[1] + anchorView.getHeight() + offsetY);
                } else {
                    // Older versions use the default drop-down placement under the anchor, so
                    // offsetX and offsetY have no effect there.
                    popupWindow.showAsDropDown(anchorView);
                }
            } else {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Binds the shared accounts list to rows; each item id is simply its position.
     */
    private class AccountAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<AccountInfo> accounts;

        private class ViewHolder {
            private RelativeLayout contentLayout;
            private TextView nameText;
            private ImageView deleteButton;
        }

        public AccountAdapter(Context context, ArrayList<AccountInfo> accounts) {
            this.context = context;
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return this.accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return this.accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(ResUtils.getLayoutId("rsdk_user_account_pop_item_layout", this.context), null);
                holder = new ViewHolder();
                holder.contentLayout = view.findViewById(ResUtils.getId("rsdk_user_api_content_rl", this.context));
                holder.nameText = view.findViewById(ResUtils.getId("rsdk_user_api_name_tv", this.context));
                holder.deleteButton = view.findViewById(ResUtils.getId("rsdk_user_api_del_img", this.context));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // 设置信息
            holder.nameText.setText(accounts.get(position).getAccountName());
            // Because deleteHidden never changes, a recycled row never has to be made visible
            // again.
            if (deleteHidden) {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // 设置点击事件
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Visitor accounts go through a separate removal call that takes no account
                    // argument, while other accounts are removed by passing the AccountInfo
                    // itself.
                    if (accounts.get(position).isVisitor()) {
                        AccountRecords.removeVisitorAccount(context);
                        accounts.remove(position);
                    } else {
                        AccountRecords.removeAccount(context, accounts.get(position));
                        accounts.remove(position);
                    }
                    // When the last account is deleted, the stored current account is cleared and
                    // the popup closes, which fires onDismiss. Otherwise the list refreshes and
                    // the first remaining account is reported as the new default.
                    if (accounts.size() == 0) {
                        AccountStore.clearAccount(context);
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    } else {
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onDefaultChanged(accounts.get(0));
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * onSelect follows a tap or long press, onDismiss follows any close, and onDefaultChanged
     * follows a delete that leaves accounts, carrying the new first entry.
     */
    public interface AccountSelectListener {
        void onSelect(AccountInfo account);

        void onDismiss();

        void onDefaultChanged(AccountInfo account);
    }
}
