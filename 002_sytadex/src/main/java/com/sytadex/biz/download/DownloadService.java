/*
 * Backs the download endpoints: it reads goods info for a PIN upload, collects status rows for a
 * list of download numbers, and registers new download requests. downloadApp picks a mapped query
 * by type code, builds its SQL through the DAO with the bind markers replaced by quoted literal
 * values, and stores that text in a history row. The returned DOWNLOAD_NO is read from the history
 * map after the insert, so it is whatever the insert mapping writes back into that map. Any
 * exception in the DB steps is logged and rethrown as ComBizException "C999".
 */
package com.sytadex.biz.download;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("downloadService")
public class DownloadService
{
	private static final Logger logger = LoggerFactory.getLogger(DownloadService.class);
    /** 공통 서비스 */
	@Resource(name = "commonService") private CommonService commonService;
	@Resource(name = "booksService") private BooksService booksService;
	@Resource(name = "dealService") private DealService dealService;
	@Resource(name="commonLinkService") private CommonLinkService commonLinkService;
    
    /** Common DAO */    
    @Resource(name = "commonDao") private CommonDao dao;
	@Resource(name = "config") Properties prop;
	
	/**
	 * Static field set by the instance setter below, separate from the injected prop field above.
	 */
	private static Properties properties;
	
	/**
     * config properties 주입.
     * @param privateProperties
     */
    @Resource(name = "config")
    public void setPrivateProperties(Properties privateProperties) {
        properties = privateProperties;
    }
    
    /**
     * Maps the request's lowercase pin_mng_no and reg_round to the uppercase keys of the query and
     * returns the selected goods row; the controller then reads CH_GOODS_CD from it.
     */
    public TAData pinUploadGoodsInfo(TAData param)
    {
        TAData  goodsInfo = null;

        try
        {
            TAData paramMap = new TAData(false);

            paramMap.set(        "PIN_MNG_NO"  ,  param.getString( "pin_mng_no"  ));
            paramMap.set(        "REG_ROUND"  ,  param.getString( "reg_round"  ));

            goodsInfo = dao.select("download.selectPinuploadAppGoodsInfo", paramMap);
            
            return goodsInfo;
        }
        catch( Exception e)
        {
        	logger.error("An error occurred during DB processing.", e);
        	
        	// Any failure, including one raised inside the DAO, is logged with its cause and
        	// replaced by the generic code C999.
        	throw new ComBizException("C999");
        }
    }
	
    public List<TAData> downloadResult(TAData param)
    {
    	List<TAData>  downloadResultList  = new  ArrayList<TAData>();
    	TAData  downloadResult  = null;
    	
    	TAData  paramLoop   = new TAData(false);
    	
    	// Unchecked cast; download_list must hold TAData entries, otherwise the loop fails with a
    	// ClassCastException.
    	List<TAData>  downloads   = (List<TAData>)param.get("download_list");

        // A missing or empty download_list yields an empty result rather than an error.
        if(downloads!=null && downloads.size()>0)
        {
            for(TAData ip_row : downloads)
            {
                TAData dlParam  = new TAData(false);
                
                dlParam.set( "DOWNLOAD_NO", ip_row.getString( "download_no"  ));

                try
                {
                	// One query per download number; a null row is skipped, so results keep
                	// request order but may have gaps.
                	downloadResult	= dao.select("download.selectDownloadResultList", dlParam);
                	
                	if(downloadResult != null)
                	{
                		downloadResultList.add(downloadResult);
                	}
                }
                catch( Exception e)
                {
                	logger.error("An error occurred during DB processing.", e);
                	
                	// An error on any one number aborts the whole batch; rows already read are
                	// discarded.
                	throw new ComBizException("C999");
                }
            }
            return downloadResultList;
        }
        return downloadResultList;
    }
    
    /**
     * Returns a map holding only DOWNLOAD_NO; the type code also becomes DOWNLOAD_DIV_CD in the
     * history row.
     */
    public TAData downloadApp(String type, TAData param)
    {
    	TAData	result	= new TAData();
        try
        {
        	TAData paramMap = new TAData();

        	String queryId = "";
        	
        	if(StringUtils.equals(type, "30"))	// 30: 핀업로드 취소 내역
        	{
        		paramMap.set("CH_CD", param.getString("channel"));
        		paramMap.set("GOODS_CD", param.getString("GOODS_CD"));
        		
        		logger.debug(	"CH_CD : "+param.getString("channel"));	
        		
        		// select_type "1" filters by the single REG_DT set by the controller loop;
        		// otherwise by the ST_DT/EN_DT range.
        		if(StringUtils.equals(param.getString("select_type"), "1"))
        		{
        			paramMap.set		("REG_DT"	, param.getString("REG_DT"));
        			queryId	= "download.selectPinUploadCancelListType1Download";
        		}
        		else
        		{
        			paramMap.set		("ST_DT"	, param.getString("st_dt"));
        			paramMap.set		("EN_DT"	, param.getString("en_dt"));
        			queryId	= "download.selectPinUploadCancelListType2Download";
        		}
        	}
        	else if(StringUtils.equals(type, "31"))	// 31: B2B 핀 목록
        	{
        		paramMap.set		("EXTAT_NO"	, param.getString("extat_no"));
        		queryId	= "download.selectB2bPinListDownload";
        	}
        	else if(StringUtils.equals(type, "32"))	// 32: 대량 발급
        	{
        		paramMap.set		("REQ_NO"	, param.getString("issue_req_no"));
        		queryId	= "download.selectLargeIssueDownload";
        	}
        	
        	// Resolves the mapped statement with paramMap to get the SQL text with "?" markers and
        	// its ordered parameter mappings.
        	BoundSql 	sql		= dao.getQuery(queryId, paramMap);
        	String 		query	= sql.getSql();
    		Object 		obj 	= sql.getParameterObject();
    			        	
        	logger.debug("queryString : ["+query+"]");
        	// Keys of paramMap decide which markers get a literal value below.
        	Set<String> keys = paramMap.keySet();
            for(Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
            {
                String key = iterator.next();
                String value = paramMap.getString(key);
                logger.debug("key : ["+key+"]");
                logger.debug("value : ["+value+"]");
            }
            
        	if(obj != null)
        	{
        		List<ParameterMapping> list = sql.getParameterMappings();
        		StringBuilder built = new StringBuilder();
        		int pos = 0;
        		
        		// 바인드 변수(?)를 순서대로 해당 속성 값의 문자열 리터럴로 바꾼다.
        		for(ParameterMapping map : list)
        		{
        			// Markers are matched to mappings by position; if the SQL holds fewer "?" than
        			// mappings, the extra mappings are ignored.
        			int idx = query.indexOf('?', pos);
        			if(idx < 0)
        			{
        				break;
        			}
        			String	prop	= map.getProperty();
        			built.append(query, pos, idx);
        			if(keys.contains(prop))
        			{
        				// Single quotes are doubled so the value stays one literal: GOODS_CD O'X
        				// becomes 'O''X', and "CH_CD = ? AND GOODS_CD = ?" with CH_CD A becomes
        				// "CH_CD = 'A' AND GOODS_CD = 'O''X'".
        				built.append("'"+StringUtils.replace(paramMap.getString(prop), "'", "''")+"'");
        			}
        			else
        			{
        				// A property absent from paramMap keeps a #{name} placeholder instead of a
        				// value.
        				built.append("#{"+prop+"}");
        			}
        			pos = idx + 1;
        		}
        		// Text after the last replaced marker is appended unchanged.
        		built.append(query.substring(pos));
        		query = built.toString();
        	}
        	
            if(logger.isInfoEnabled())
            {
            	logger.info("Create Query String = ["+query+"]");
            }
            
        	TAData downloadHis = new TAData(false);
        	
        	downloadHis.set("DOWNLOAD_DIV_CD"	, 	type);
        	downloadHis.set("FILE_DIV_CD"		,	param.getString("file_div_cd"));
        	downloadHis.set("QUERY_DATA"		, 	query);
        	// A new request starts with status "1" and a download count of 0.
        	downloadHis.set("PROC_STAT_CD"		,	"1");
        	downloadHis.set("DOWNLOAD_CNT"		, 	0);
        	downloadHis.set("REG_ID"			, 	param.getString("req_id"));
        	
        	// The history row stores the complete query text in QUERY_DATA instead of running the
        	// query here.
        	dao.insert("download.insertDownloadHis", downloadHis);
        	
        	logger.debug("다운로드번호 : ["+downloadHis.getString("DOWNLOAD_NO"));
        	
        	result.set("DOWNLOAD_NO", downloadHis.getString("DOWNLOAD_NO"));
        	
        	return result;
        }
        catch(Exception e)
        {

            // Any failure while building the query or inserting the row surfaces as C999.
            logger.error("다운로드 파일 요청 중 오류 발생!", e);
            
			throw new ComBizException("C999");
		}
    }
}
