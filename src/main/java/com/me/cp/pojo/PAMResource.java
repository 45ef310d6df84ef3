/*
 * Holds one resource from the password manager: its id, name, description, type, domain, account
 * count, an optional moid, an update time and the accounts attached to it. addPamAccount adds
 * accounts and creates the list on first use. toHashMap nests each account's own map under
 * "pam_accounts". number_of_accounts is a separately stored count, not derived from the list, and
 * nothing here keeps the two equal.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PAMResource
{
    private long id;
    private String name = null;
    private String description = null;
    private String type = null;
    private int number_of_accounts = 0;
    private Long moid = null;
    private List<PAMAccount> pam_accounts = null;
    private Timestamp last_updated_time = null;
    private String domain_name = null;

    /**
     * Leaves pam_accounts, moid and last_updated_time null until their setters or addPamAccount
     * fill them.
     */
    public PAMResource(final long id, final String name, final String description, final String type, final int number_of_accounts){
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.number_of_accounts = number_of_accounts;
    }

    /**
     * Same as the five-argument form, with domain_name taken between type and number_of_accounts.
     */
    public PAMResource(final long id, final String name, final String description, final String type, final String domain_name, final int number_of_accounts){
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.domain_name = domain_name;
        this.number_of_accounts = number_of_accounts;
    }

    /**
     * The only constructor that starts with an empty account list; id stays 0 and every string
     * field null.
     */
    public PAMResource(){
        pam_accounts = new ArrayList<PAMAccount>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumberOfAccounts() {
        return number_of_accounts;
    }

    public void setNumberOfAccounts(int number_of_accounts) {
        this.number_of_accounts = number_of_accounts;
    }

    public List<PAMAccount> getPamAccounts() {
        // Returns null for objects built with a value constructor when no accounts have been
        // added.
        return pam_accounts;
    }

    public void setPamAccounts(List<PAMAccount> pam_accounts) {
        this.pam_accounts = pam_accounts;
    }

    public Timestamp getLast_updated_time() {
        return last_updated_time;
    }

    public void setLast_updated_time(Timestamp last_updated_time) {
        this.last_updated_time = last_updated_time;
    }

    public void addPamAccount(final PAMAccount pam_account){
        // Creating the list here is what lets the value constructors leave it null.
        if(pam_accounts == null){
            pam_accounts = new ArrayList<PAMAccount>();
        }
        pam_accounts.add(pam_account);
    }

    public Long getMoid() {
        return moid;
    }

    public void setMoid(Long moid) {
        this.moid = moid;
    }

    public String getDomainName() {
        return domain_name;
    }

    public void setDomainName(String domain_name) {
        this.domain_name = domain_name;
    }

    public String toString(){
        return "PAMResource{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", number_of_accounts=" + number_of_accounts +
                ", moid=" + moid +
                '}';
    }

    /**
     * Keys match field names. last_updated_time stays a Timestamp, whereas PAMAccount.toHashMap
     * converts its time to a Date, and domain_name is not included.
     */
    public HashMap toHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",id);
        hashMap.put("name",name);
        hashMap.put("description",description);
        hashMap.put("type",type);
        hashMap.put("number_of_accounts",number_of_accounts);
        hashMap.put("moid",moid);
        hashMap.put("last_updated_time",last_updated_time);
        // The "pam_accounts" key appears only when there is at least one account, so a missing key
        // means no accounts. Each entry has its password masked by PAMAccount.toHashMap.
        if(pam_accounts != null && pam_accounts.size() > 0){
            List<HashMap> pam_account_list = new ArrayList<>();
            for(PAMAccount pam_account : pam_accounts){
                pam_account_list.add(pam_account.toHashMap());
            }
            hashMap.put("pam_accounts",pam_account_list);
        }
        return hashMap;
    }
}
