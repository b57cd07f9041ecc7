// Stand-in for the Supersonic rewarded video SDK's listener, under the obfuscated names the app
// calls (plain stand-in, written from the callbacks the app overrides).
package com.supersonic.b.e;

import com.supersonic.b.c.g;
import com.supersonic.b.d.i;

public interface n {

  /** The user earned the reward for a placement. */
  void a(i placement);

  /** A video became available (true) or stopped being available (false). */
  void a(boolean available);

  /** A video could not be shown. */
  void a_(g error);

  /** The SDK could not be initialised. */
  void b_(g error);

  /** A callback the app leaves empty; this stand-in never raises it. */
  void d();

  /** The video started. */
  void e();

  /** The video was closed. */
  void f();
}
