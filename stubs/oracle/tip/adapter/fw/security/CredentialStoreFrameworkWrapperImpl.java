/*
 * Stand-in for Oracle's adapter framework credential store (oracle.tip.adapter.fw.security), which
 * no registry serves: keeps the credentials in the AES file store of
 * FileBasedCredentialStoreManagerUsingAES.
 */
package oracle.tip.adapter.fw.security;

import java.util.HashMap;
import java.util.Map;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {

    @Override
    public void storeCSFCredentials(String map, String key, Map credentials, boolean overwrite) throws Exception {
        FileBasedCredentialStoreManagerUsingAES store = FileBasedCredentialStoreManagerUsingAES.getInstance();
        synchronized (store) {
            HashMap<String, HashMap<String, HashMap>> maps = store.read();
            HashMap<String, HashMap> entries = maps.computeIfAbsent(map, name -> new HashMap<>());
            if (overwrite || !entries.containsKey(key)) {
                entries.put(key, new HashMap(credentials));
                store.write(maps);
            }
        }
    }

    @Override
    public Map getCSFCredentials(String map, String key) throws Exception {
        HashMap<String, HashMap> entries = FileBasedCredentialStoreManagerUsingAES.getInstance().read().get(map);
        return entries == null ? null : entries.get(key);
    }
}
