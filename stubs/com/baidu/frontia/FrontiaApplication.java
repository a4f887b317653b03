// Stand-in for the Baidu Frontia SDK's FrontiaApplication: the real base class set up the vendor's cloud
// services when the process started. Nothing of that exists here, so it is a plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
