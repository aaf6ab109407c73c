// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks (see README): a
// KeyStore and an AES KeyGenerator whose keys live in memory under the KeyGenParameterSpec's alias.
package com.obnevex.mobile;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {
  /**
   * Keys live only in this static map, so they vanish when the process ends, whereas Android's
   * keystore keeps them on the device.
   */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  KeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  static synchronized void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn()); }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(final String alias, final char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(final String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(final String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(final String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineLoad(final InputStream stream, final char[] password) { }
    @Override public void engineStore(final OutputStream stream, final char[] password) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(final String alias) { return null; }
    @Override public Certificate engineGetCertificate(final String alias) { return null; }
    @Override public Date engineGetCreationDate(final String alias) { return null; }
    @Override public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(final String alias, final Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(final String alias) { return false; }
    @Override public String engineGetCertificateAlias(final Certificate cert) { return null; }
  }

  public static final class Generator extends KeyGeneratorSpi {
    String alias;
    @Override protected void engineInit(final SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(final AlgorithmParameterSpec spec, final SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
    @Override protected void engineInit(final int size, final SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected SecretKey engineGenerateKey() {
      final byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
      // Always 32 random bytes, whatever key size the spec sets; as a SecretKeySpec, the key also
      // hands out its bytes through getEncoded, where an AndroidKeyStore key gives null.
      final SecretKey key = new SecretKeySpec(raw, "AES"); KEYS.put(alias, key); return key;
    }
  }
}
