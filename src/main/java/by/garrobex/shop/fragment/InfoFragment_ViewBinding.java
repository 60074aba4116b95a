/*
 * Connects six TextView fields of an InfoFragment to views in its layout and later disconnects
 * them. The constructor looks up each view by id in the given source view and assigns it to the
 * matching fragment field. unbind sets those fields back to null and drops the fragment, so it
 * runs once per binding.
 */
package by.garrobex.shop.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import by.garrobex.shop.R;

public class InfoFragment_ViewBinding implements Unbinder {
  private InfoFragment target;

  public InfoFragment_ViewBinding(InfoFragment target, View source) {
    this.target = target;

    target.guid = Utils.findRequiredViewAsType(source, R.id.text_guid, "field 'guid'", TextView.class);
    target.url = Utils.findRequiredViewAsType(source, R.id.text_url, "field 'url'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'name'", TextView.class);
    target.phone = Utils.findRequiredViewAsType(source, R.id.text_phone, "field 'phone'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'email'", TextView.class);
    target.cert = Utils.findRequiredViewAsType(source, R.id.text_cert, "field 'cert'", TextView.class);
  }

  @Override
  public void unbind() {
    InfoFragment target = this.target;
    // A second unbind finds the target already cleared and throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.guid = null;
    target.url = null;
    target.name = null;
    target.phone = null;
    target.email = null;
    target.cert = null;
  }
}
