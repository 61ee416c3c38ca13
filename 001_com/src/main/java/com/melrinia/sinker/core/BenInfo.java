/*
 * Client-scheme reference record of type beneficiar, also reachable under the alias beneficiaries;
 * it inherits from ContentRef.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(
    type = "beneficiar",
    scheme = RefUpdateScheme.TUS_CLIENT,
    alias = "beneficiaries"
)
public class BenInfo extends ContentRef {

}
