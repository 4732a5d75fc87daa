package fr.ixtedor.box;

import android.app.Activity;

public class PreviewActivity extends Activity {
}
