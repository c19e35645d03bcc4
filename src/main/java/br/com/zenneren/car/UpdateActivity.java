/*
 * Reports success to its caller and closes at once, without showing anything, so the launch flow
 * goes on.
 */
package br.com.zenneren.car;

import android.app.Activity;
import android.os.Bundle;

/** Tela de atualização aberta antes dos termos; sem fonte de atualização, devolve OK e fecha. */
public class UpdateActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setResult(RESULT_OK);
    finish();
  }
}
