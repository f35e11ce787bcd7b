/*
 * Holds temporary storage credentials and their target: bucket, region, access key id and secret,
 * security token and an upload directory. OssProxy reads every field except upload_dir.
 */
package com.cydalin.geo.core.network.bean;

/**
 * 获取oss上传权限凭证
 **/
public class OssTokenBean {

    public String bucket;
    public String region;
    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String upload_dir;

    @Override
    public String toString() {
        return "OssTokenBean{" +
                "bucket='" + bucket + '\'' +
                ", region='" + region + '\'' +
                ", access_key_id='" + access_key_id + '\'' +
                ", access_key_secret='" + access_key_secret + '\'' +
                ", security_token='" + security_token + '\'' +
                ", upload_dir='" + upload_dir + '\'' +
                '}';
    }
}
