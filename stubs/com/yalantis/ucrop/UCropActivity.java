// Stand-in for uCrop's com.yalantis.ucrop.UCropActivity (served on JitPack only, not on Maven
// Central): the image-cropping activity (only its type is used).
package com.yalantis.ucrop;

import android.app.Activity;

public class UCropActivity extends Activity {
}
