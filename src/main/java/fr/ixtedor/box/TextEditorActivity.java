package fr.ixtedor.box;

import android.app.Activity;

public class TextEditorActivity extends Activity {
}
