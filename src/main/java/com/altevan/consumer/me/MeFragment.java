/*
 * Reads the login state from the "consumer" preferences, which login writes, each time the tab
 * becomes visible, and shows either the stored username or 登录. Each click checks the stored uid
 * again at that moment, so a change of login state takes effect even if the label was not
 * refreshed. Clicks by a logged-in user open the message list with type "1" or "2", the
 * collection, or the password screen.
 */
package com.altevan.consumer.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseFragment;
import com.altevan.consumer.login.LoginActivity;

/**
 * The "me" tab: who is logged in (or a 登录 entry), and entries to the shop and coupon messages,
 * the collection and the login password. Without a stored uid every entry opens LoginActivity.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvUsername;
    private SharedPreferences sp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the fragment's lifetime; later reads see the values that LoginActivity
        // committed.
        sp = getActivity().getSharedPreferences("consumer", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvUsername = (TextView) view.findViewById(R.id.tv_username);
        tvUsername.setOnClickListener(this);
        view.findViewById(R.id.tv_shop_msg).setOnClickListener(this);
        view.findViewById(R.id.tv_coupon_msg).setOnClickListener(this);
        view.findViewById(R.id.tv_collection).setOnClickListener(this);
        view.findViewById(R.id.tv_modify_pwd).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume covers returning from LoginActivity.
        showUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A tab switched by show and hide gets no onResume, so the name is refreshed here when the
        // tab is shown again.
        if (!hidden) {
            showUser();
        }
    }

    private void showUser() {
        // An empty or missing uid means logged out, and the username is then not read.
        if (TextUtils.isEmpty(sp.getString("uid", ""))) {
            tvUsername.setText("登录");
        } else {
            tvUsername.setText(sp.getString("username", ""));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Checked before the switch, so when logged out every entry, the name included, leads to
        // login.
        if (TextUtils.isEmpty(sp.getString("uid", ""))) {
            intent = new Intent(getActivity(), LoginActivity.class);
        } else {
            switch (v.getId()) {
                case R.id.tv_shop_msg:
                    intent = new Intent(getActivity(), MessageListActivity.class);
                    // type selects the list for MessageListActivity: "1" for shop messages, "2"
                    // for coupon messages.
                    intent.putExtra("type", "1");
                    break;
                case R.id.tv_coupon_msg:
                    intent = new Intent(getActivity(), MessageListActivity.class);
                    intent.putExtra("type", "2");
                    break;
                case R.id.tv_collection:
                    intent = new Intent(getActivity(), MyCollectionActivity.class);
                    break;
                case R.id.tv_modify_pwd:
                    intent = new Intent(getActivity(), ModifyLoginPwdActivity.class);
                    break;
                default:
                    // tv_username of a logged-in user only shows the name.
                    return;
            }
        }
        startActivity(intent);
    }
}
