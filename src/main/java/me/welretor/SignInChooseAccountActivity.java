/*
 * Lists each distinct email-shaped account name found on the device, one per row. Tapping a row
 * stores that name through StateManager.keepUsername, which logs out first when the name differs
 * from the stored one, and then finishes with RESULT_OK.
 */
package me.welretor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the email addresses of the device's accounts; the one chosen is kept as the username.
 */
public class SignInChooseAccountActivity extends AppCompatActivity {

    @InjectView(R.id.signin_account_list)
    ListView mAccountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_choose_account);
        ButterKnife.inject(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final List<String> emails = new ArrayList<>();
        // Accounts of every type are scanned. A name that is not an email address fails the
        // pattern and is skipped, and a name held by two account types is listed only once.
        for (Account account : AccountManager.get(this).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        mAccountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emails));
        mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list order matches the adapter's rows, so position indexes the tapped
                // address directly.
                StateManager.keepUsername(SignInChooseAccountActivity.this, emails.get(position));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
