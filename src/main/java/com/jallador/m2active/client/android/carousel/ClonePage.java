/*
 * A carousel page that shows its cloneView and registers that view in ComponentLookup under this
 * page every time the view is requested.
 */
package com.jallador.m2active.client.android.carousel;

import android.view.View;

/**
 * A wrap page of a carousel: it shows its cloneView, a copy of another page.
 */
public class ClonePage extends Component {
   @Override
   public View getContentView() {
      ComponentLookup.register(this.cloneView, this);
      return this.cloneView;
   }
}
