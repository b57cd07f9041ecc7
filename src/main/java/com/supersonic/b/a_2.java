/*
 * Abstract base that holds state shared by its subclasses, including atomic flags, a handler
 * thread, and the current provider t. Method a() copies age, gender and mediation segment from
 * q.a() onto a provider, and b() tests whether a provider has the same name as t.
 */
package com.supersonic.b;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.supersonic.b.c.i;
import com.supersonic.b.e.q;
import com.supersonic.b.g.e;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class a_2 {
    protected b_2 t;
    protected AtomicBoolean s;
    protected boolean u;
    protected int n;
    protected int o;
    protected int p;
    protected int q_2;
    protected int r;
    protected Handler m;
    boolean j = false;
    boolean k = false;
    protected HandlerThread l = null;

    e i_2;

    AtomicBoolean c;
    i h_2;


    boolean d_3;

    //application/user
    Activity e;
    String f_3;
    String g_3;
    final String a = "userId";
    final String b = "appKey";


    /**
     * s starts false and c starts true; h_2 is fetched from i.c() and receives the error report
     * from a().
     */
    a_2(){
        s = new AtomicBoolean(false);
        h_2 = i.c();
        c = new AtomicBoolean(true);
        d_3 = false;
    }

    /**
     * Each value is applied only when it is non-null. Any exception from these calls or setters is
     * caught and logged, not rethrown.
     */
    protected void a(b_2 provider){
        try{

            //Age
            Integer age = ((h) q.a()).a();
            if (age != null) {
                provider.setAge(age);
            }

            //Gender
            String gender = ((h) q.a()).b();
            if (gender != null) {
                provider.setGender(gender);
            }

            //MediationSegment
            String segment = ((h) q.a()).c();
            if (segment != null) {
                provider.setMediationSegment(segment);
            }
        } catch (Exception e){
            // The log message takes the form "<provider name>:setCustomParams():<exception>".
            h_2.a(com.supersonic.b.c.h.a_2.INTERNAL, provider.getProviderName() + ":setCustomParams():"+e.toString(), 3);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public abstract class a_3 implements Runnable {
        protected boolean a = true;
        protected String b;

        protected h.a_2 c = new h.a_2() {
            @Override
            public void a(String value) {
                a_3.this.a = false;
                a_3.this.b = value;
            }
        };
    }

    /**
     * Matches by provider name, not identity; it is false whenever t or provider is null.
     */
    protected boolean b(b_2 provider) {
        return t != null && provider != null && provider.getProviderName().equals(t.getProviderName());
    }

}
