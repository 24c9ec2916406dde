// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: MainActivity calls only what android.app.Activity has.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
