/*
 * Web endpoints that turn a long http(s) URL into a short id, look the long URL back up, and
 * redirect a short path to it. A short id is the uppercase hex of a 32-bit Murmur3 hash of the
 * URL, retried with seeds 1, 2, … while a different URL holds the id. Rows are read and written
 * through ShortUrlService. The public link joins the configured shorturl.context.path, a sub
 * directory looked up from the goods code in the URL (default "voucher") and the id. The GET
 * redirect finds the row by id alone.
 */
package com.sytadex.biz.shorturl;

import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.google.common.hash.Hashing;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ShortUrlController {

    private static final Logger logger = LoggerFactory.getLogger(ShortUrlController.class);

    @Resource(name = "config")
    private Properties prop;

    @Resource(name = "shortUrlService")
    private ShortUrlService service;

    /**
     * The result goes back only as the model attribute "url". When decoding fails, the URL is not
     * http(s), or any later step throws, no attribute is set and nothing is rethrown.
     */
    @RequestMapping(value = "/shortUrl", method = RequestMethod.POST)
    public void shortUrl(@RequestParams TAData params, Model model) {

        String url = "";
        try {
            url = URLDecoder.decode(params.getString("url"), "UTF-8");
        } catch (Exception e) {
            logger.error("URL Decoding Error", e);
            return;
        }

        if(logger.isInfoEnabled()) logger.info(new StringBuilder().append("url [").append(url).append("]").toString());

        try {

            // Only absolute http or https URLs are shortened. The Murmur3 id is 8 hex characters,
            // hashed in the platform default charset, so non-ASCII URLs depend on that charset.
            if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {

                // HashCode 생성
                String shortId = StringUtils.upperCase(Hashing.murmur3_32().hashString(url, Charset.defaultCharset()).toString());

                TAData shortUrlInfo = service.selectByShortUrl(shortId);       //id로 정보 검색
                // An id that holds another long URL (a hash collision) gives way to the hash of the next seed.
                for (int seed = 1; shortUrlInfo != null && !shortUrlInfo.isEmpty() && !StringUtils.equals(url, shortUrlInfo.getString("LONG_URL")); seed++) {
                    // If the seedless id is held by another URL, seed 1 is tried, then 2, and so
                    // on until an id is free or already holds this url; the loop has no upper
                    // bound.
                    shortId = StringUtils.upperCase(Hashing.murmur3_32(seed).hashString(url, Charset.defaultCharset()).toString());
                    shortUrlInfo = service.selectByShortUrl(shortId);
                }
                // An unused id is added, and this url's own row takes this request's expiry.
                if (shortUrlInfo == null || shortUrlInfo.isEmpty() || StringUtils.equals(url, shortUrlInfo.getString("LONG_URL"))) {

                    TAData queryParams = new TAData(false);
                    queryParams.set("shortUrl", shortId);
                    queryParams.set("longUrl", url);
                    queryParams.set("expDesYn", "N");
                    // Without a usable expires value, the row is stored with expiry off and
                    // expTimes 0.
                    queryParams.set("expTimes", 0);

                    // Only all-digit values count: "-5" or "1.5" fail isNumeric and leave the link
                    // without expiry. The value is later compared as a number against
                    // DateUtil.getCurrentDateTime(), so it must be in that same form.
                    if(params.containsKey("expires") && params.get("expires") != null && StringUtils.isNumeric(params.getString("expires"))) {
                        queryParams.set("expDesYn", "Y");
                        queryParams.set("expTimes", params.getLong("expires"));
                    }

                    service.insertShortUrlInfo(queryParams);
                }

                String type = StringUtils.substring(url, StringUtils.indexOf(url, "type") + 5, StringUtils.indexOf(url, "type") + 6);
                String goodsCd = StringUtils.substring(url, StringUtils.indexOf(url, "gc") + 3);

                params.set("GOODS_CD", goodsCd);
                // params now carries GOODS_CD for the lookup; a null or empty answer falls back to
                // "voucher".
                String subDir = service.getSubDirInfo(params);
                if(StringUtils.isEmpty(subDir)) subDir = "voucher";
                String rootContextPath = prop.getProperty("shorturl.context.path");

                String newShortUrl = new StringBuilder().append(rootContextPath).append("/").append(subDir).append("/").append(shortId).toString();

                logger.warn(new StringBuilder().append("new short url : ").append(newShortUrl).toString());

                model.addAttribute("url", newShortUrl);

            }
        } catch (Exception se) {
            logger.error("", se);
        }
    }

    @RequestMapping(value = "/longUrl", method = RequestMethod.POST)
    public void getLongUrl(@RequestParams TAData params, Model model) {

        String url = params.getString("url");
        // The id is the text after the last "/"; a url with no slash is used whole. No attribute
        // is set when no row matches.
        String shortId = StringUtils.substring(url, StringUtils.lastIndexOf(url, "/") + 1);

        TAData shortUrlInfo = service.selectByShortUrl(shortId);
        
        if(shortUrlInfo != null && !shortUrlInfo.isEmpty()) {
            
            model.addAttribute("url", shortUrlInfo.getString("LONG_URL"));
        }
    }

    @RequestMapping(value = "/{sub}/{shortId}", method = RequestMethod.GET)
    public void redirect(@PathVariable String sub, @PathVariable String shortId, HttpServletResponse resp) throws Exception {

        TAData shortUrlInfo = service.selectByShortUrl(shortId);

        if (shortUrlInfo != null && !shortUrlInfo.isEmpty()) {

            // A link expires only when EXP_DES_YN is "Y" in any case and EXP_TIMES is strictly
            // below the current date-time number; an equal value still redirects.
            if(StringUtils.equalsIgnoreCase(shortUrlInfo.getString("EXP_DES_YN"), "Y")
                    && shortUrlInfo.getLong("EXP_TIMES") < Long.parseLong(DateUtil.getCurrentDateTime())) {
                logger.error(new StringBuilder().append("short url \uc720\ud6a8\uae30\uac04 \uc9c0\ub0a8 [").append(shortId).append("],[").append(shortUrlInfo.getLong("EXP_TIMES")).append("]").toString());
                throw new ComBizException("ER99");
            }

            String url = shortUrlInfo.getString("LONG_URL");     //id로 longurl을 조회.
            // Query values are re-encoded as UTF-8 while keys stay as stored: "?a=1 2&b" becomes
            // "a=1+2&b=". An already escaped value such as "%20" is encoded again to "%2520".
            if (StringUtils.indexOf(url, "?") > -1) {

                String preUrl = StringUtils.substring(url, 0, StringUtils.indexOf(url, "?"));
                String postUrl = StringUtils.substring(url, (StringUtils.indexOf(url, "?") + 1));

                // A url ending in a bare "?" keeps an empty query and redirects to "pre?".
                if (StringUtils.isNotBlank(postUrl)) {

                    String newPostUrl = "";
                    // StringUtils.split drops empty tokens, so "a=1&&b=2" yields two parameters.
                    String[] paramArray = StringUtils.split(postUrl, "&");
                    if (paramArray != null && paramArray.length > 0) {
                        for (String getParam : paramArray) {
                            int eqIdx = StringUtils.indexOf(getParam, "=");
                            String key = eqIdx > -1 ? StringUtils.substring(getParam, 0, eqIdx) : getParam;
                            String value = eqIdx > -1 ? URLEncoder.encode(StringUtils.substring(getParam, eqIdx + 1), "UTF-8") : "";
                            newPostUrl += new StringBuilder().append(key).append("=").append(value).append("&").toString();
                        }
                    }

                    // Strips the "&" left after the last parameter.
                    if (StringUtils.equals("&", StringUtils.substring(newPostUrl, newPostUrl.length() - 1))) {
                        newPostUrl = StringUtils.substring(newPostUrl, 0, newPostUrl.length() - 1);
                    }
                    postUrl = newPostUrl;
                }

                String redirectUrl = new StringBuilder().append(preUrl).append("?").append(postUrl).toString();

                logger.warn(new StringBuilder().append("id : ").append(shortId).append(". redirectUrl : ").append(redirectUrl).toString());

                resp.sendRedirect(redirectUrl);
            } else {
                // A url without a query is redirected as stored when non-blank; a blank one raises
                // ER99.
                if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(url))) {
                    logger.warn(new StringBuilder().append("id : ").append(shortId).append(". redirectUrl : ").append(url).toString());
                    resp.sendRedirect(url);
                } else {
                    logger.error(new StringBuilder().append("long url is empty!!!!!!!!!!!!!!!!!! [").append(shortId).append("]").toString());
                    throw new ComBizException("ER99");
                }
            }
        } else {
            // An unknown id raises ER99 rather than a redirect.
            logger.error("id is empty!!!!!!!!!!!!!!!!!!");
            throw new ComBizException("ER99");
        }
    }

}
