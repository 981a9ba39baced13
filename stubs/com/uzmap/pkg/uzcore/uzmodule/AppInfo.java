// Stand-in for the app engine's description of the running app.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
