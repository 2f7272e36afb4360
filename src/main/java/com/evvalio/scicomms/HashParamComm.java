/*
 * Serializable holder that pairs a hash algorithm name with a key. Both fields are set once by the
 * constructor and read back through getters.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;

import java.io.Serializable;

public class HashParamComm  implements Serializable
{
   String alg;
   Key hashKey;

   public HashParamComm( String alg, Key hashKey)
   {
      this.alg = alg;
      this.hashKey = hashKey;
   }

   public String getAlgorithm()
   {
      return this.alg;
   }

   public Key getKey()
   {
      return this.hashKey;
   }
}
