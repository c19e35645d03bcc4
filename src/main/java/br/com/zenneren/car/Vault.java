/*
 * Keeps string values in a private preferences file named vault. Absent keys read as empty text,
 * and a write that fails to commit becomes an IOException.
 */
package br.com.zenneren.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** Guarda segredos do aparelho e do motorista no armazenamento privado do aplicativo. */
final class Vault {
  private final SharedPreferences store;

  Vault(Context context) { store = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

  /** An empty text means nothing is stored under key. */
  String get(String key) { return store.getString(key, ""); }

  void put(String key, String value) throws IOException {
    // commit writes synchronously and returns whether it succeeded, so a failed save surfaces here
    // instead of being lost.
    if (!store.edit().putString(key, value).commit()) throw new IOException("Armazenamento protegido indisponível.");
  }
}
