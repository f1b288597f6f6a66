/*
 * Data access for short URL rows, plus a service form of the shortening done by the controller's
 * POST handler. selectByShortUrl, insertShortUrlInfo and getSubDirInfo each run one mapped
 * statement through CommonDao. getShortUrl decodes the url parameter, finds a free or matching
 * Murmur3 id with the same seed loop, inserts the row and returns the public link. It returns an
 * empty string when the url is not http or https. Unlike the controller, it throws C999 on any
 * failure and sends expires as a string with no default expTimes.
 */
package com.sytadex.biz.shorturl;

import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;
import com.google.common.hash.Hashing;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("shortUrlService")
public class ShortUrlService {

    private static final Logger logger = LoggerFactory.getLogger(ShortUrlService.class);

    @Resource(name = "commonDao")
    private CommonDao dao;
    
    @Resource(name="config")
    Properties prop;
    
    /**
     * <pre>
     * short url id로 정보 조회
     * </pre>
     *
     * @param shortUrl
     * @return
     */
    public TAData selectByShortUrl(String shortUrl) {
        // The row is returned as the dao gives it; callers treat both null and an empty map as "no
        // such id".
        return dao.select("shorturl.selectShortUrlInfoByShortUrl",shortUrl);
    }

    /**
     * <pre>
     * 새로운 short url 생성.
     * </pre>
     *
     * @param params
     */
    @Transactional(rollbackFor=Exception.class)
    public void insertShortUrlInfo(TAData params) {
        // Runs in its own transaction when called from outside, rolling back on any exception.
        // Calls from getShortUrl go through this, so the annotation does not apply to them.
        dao.insert("shorturl.insertShortUrlInfo", params);

    }

    public String getSubDirInfo(TAData params) {

        String subDir = null;
        
        try {
            // Database errors become C999. A null result is returned as is, and callers fall back
            // to "voucher".
            subDir = dao.selectString("shorturl.selectSubDirInfo", params);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        
        return subDir;        
    }

    /**
     * Make short url.
     *
     * @param params
     * @return java.lang.String string
     */
    public String getShortUrl(TAData params) {

        logger.debug("url \uc0dd\uc131 \uc2dc\uc791\ud574\ubcf4\uc790.");

        String url = "";
        try {
            // Decoding failures become C999 instead of a silent return as in the controller.
            url = URLDecoder.decode(params.getString("url"), "UTF-8");
        } catch (Exception se) {
            logger.error("URL Decoding Error", se);
            throw new ComBizException("C999");
        }
        logger.info(new StringBuilder().append("url [").append(url).append("]").toString());
        
        String newShortUrl = "";

        try {

            // For other schemes newShortUrl stays "", and that empty string is returned.
            if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {
        
        // HashCode 생성
        String shortId = StringUtils.upperCase(Hashing.murmur3_32().hashString(url, Charset.defaultCharset()).toString());

                TAData shortUrlInfo = selectByShortUrl(shortId);       //id로 정보 검색
        // An id that holds another long URL (a hash collision) gives way to the hash of the next seed.
        for (int seed = 1; shortUrlInfo != null && !shortUrlInfo.isEmpty() && !StringUtils.equals(url, shortUrlInfo.getString("LONG_URL")); seed++) {
            // Seeds 1, 2, … are tried until the id is free or already maps to this url; the loop
            // has no upper bound.
            shortId = StringUtils.upperCase(Hashing.murmur3_32(seed).hashString(url, Charset.defaultCharset()).toString());
            shortUrlInfo = selectByShortUrl(shortId);
        }
        // An unused id is added, and this url's own row takes this request's expiry.
        if (shortUrlInfo == null || shortUrlInfo.isEmpty() || StringUtils.equals(url, shortUrlInfo.getString("LONG_URL"))) {

            // expTimes is only set when expires is all digits; otherwise the key is absent, unlike
            // the controller's 0.
            TAData queryParams = new TAData(false);
            queryParams.set("shortUrl", shortId);
            queryParams.set("longUrl", url);
            queryParams.set("expDesYn", "N");

            if (params.containsKey("expires") && params.get("expires") != null && StringUtils.isNumeric(params.getString("expires"))) {
                queryParams.set("expDesYn", "Y");
                queryParams.set("expTimes", params.getString("expires"));
            }
            
            insertShortUrlInfo(queryParams);
        }

        String type = StringUtils.substring(url, StringUtils.indexOf(url, "type") + 5, StringUtils.indexOf(url, "type") + 6);
                logger.debug(new StringBuilder().append("type [").append(type).append("]").toString());
        // As in the controller, the code is the text after the first "gc" plus three characters;
        // "…&gc=G100" gives "G100".
        String goodsCd = StringUtils.substring(url, StringUtils.indexOf(url, "gc") + 3);
                logger.debug(new StringBuilder().append("goodsCd [").append(goodsCd).append("]").toString());

                params.set("GOODS_CD", goodsCd);
                String subDir = StringUtils.defaultIfEmpty(this.getSubDirInfo(params), "voucher");
                
                String rootContextPath = prop.getProperty("shorturl.context.path");
                
                newShortUrl = new StringBuilder().append(rootContextPath).append("/").append(subDir).append("/").append(shortId).toString();
        logger.warn(new StringBuilder().append("new short url : ").append(newShortUrl).toString());
    }

        } catch (Exception se) {
            // Every failure in the block, including C999 from getSubDirInfo, is logged and
            // rethrown as C999.
            logger.error("", se);
            throw new ComBizException("C999");
        }
        
        return newShortUrl;
    }

}
