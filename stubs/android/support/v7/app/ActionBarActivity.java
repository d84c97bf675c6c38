// Stand-in for the support library's android.support.v7.app.ActionBarActivity (not served on Maven
// Central): the older name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
