package base;

import androidx.activity.ComponentActivity;

/**
 * Base of the app's activities. androidx's ComponentActivity holds every member they use.
 */
public class BaseActivity extends ComponentActivity {}
