/*
 * Exposes JSON POST endpoints under /voucher that register file download requests and report their
 * status. Each handler checks the channel code through commonService before delegating to
 * DownloadService. The cancel, B2B and large-issue handlers call downloadApp with type codes "30",
 * "31" and "32" and return the generated download number. The result handler looks up each
 * requested number and renames the uppercase columns to lowercase keys. The cancel handler first
 * fetches goods info and writes GOODS_CD into the shared param, because downloadApp reads it from
 * there for type "30".
 */
package com.sytadex.biz.download;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.distribute.DistributeService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.biz.manager.ManagerService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/voucher")
public class DownloadController
{
	private static final Logger logger = LoggerFactory.getLogger(DownloadController.class);
	
	@Resource(name = "commonService")
    private CommonService commonService;
	@Resource(name="downloadService")
	private DownloadService myService;
	@Resource(name="distributeService")
	private DistributeService distributeService;
	@Resource(name="goodsService")
	private GoodsService goodsService;
	@Resource(name="booksService") 
	private BooksService booksService;
	@Resource(name="dealService")
	private DealService dealService;
	@Resource(name="managerService")
	private ManagerService managerService;
	@Resource(name = "messageSource") MessageSource message;
    
	/**
	 * Static field filled by the instance setter below when the container injects the "config"
	 * bean, so all instances share the last injected value.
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
     * 다운로드 요청 결과 조회
     * @param param
     * @param model
     */
    @RequestMapping(value = "/dist/download/result"
	        , method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public void downloadResult(@RequestParams TAData param, Model model)
    {
        String channelCode = param.getString("channel");
        // Every endpoint validates the channel before any service call; how an unknown code is
        // handled is decided inside CommonService.
        commonService.checkChannel(channelCode);

        // Holds one entry per requested download number that has a record; numbers with no record
        // are dropped, so the output can be shorter than the request list.
        List<TAData> downloadList   = myService.downloadResult(param);
        
        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
        
        for (TAData download_info : downloadList) 
        {
        	TAData rowMap = new TAData(false);

        	// Uppercase query columns are renamed to the lowercase keys of the response, so a
        	// column added to the query only reaches the client if a line is added here.
        	rowMap.set("download_no",       download_info.getString("DOWNLOAD_NO"));
        	rowMap.set("download_div_cd",   download_info.getString("DOWNLOAD_DIV_CD"));
        	rowMap.set("proc_stat_cd",      download_info.getString("PROC_STAT_CD"));
        	rowMap.set("file_div_cd",       download_info.getString("FILE_DIV_CD"));
        	rowMap.set("download_cnt",      download_info.getString("DOWNLOAD_CNT"));
        	rowMap.set("download_url",      download_info.getString("DOWNLOAD_URL"));
        	rowMap.set("proc_st_dt",        download_info.getString("PROC_ST_DT"));
        	rowMap.set("proc_st_tm",        download_info.getString("PROC_ST_TM"));
        	rowMap.set("proc_en_dt",        download_info.getString("PROC_EN_DT"));
        	rowMap.set("proc_en_tm",        download_info.getString("PROC_EN_TM"));
        	rowMap.set("reg_dt",            download_info.getString("REG_DT"));
        	rowMap.set("reg_tm",            download_info.getString("REG_TM"));
        	rowMap.set("reg_id",            download_info.getString("REG_ID"));
        	rowMap.set("proc_rslt_ctnt",    download_info.getString("PROC_RSLT_CTNT"));

        	// Each row is added as a plain Map, so the model holds only standard collections for
        	// the JSON response.
        	outputList.add(rowMap.toMap());
        }
        
        model.addAttribute("download_list", outputList);
    }
    
    @RequestMapping(value = "/dist/download/cancel"
	        , method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public void cancelPinDownloadApp(@RequestParams TAData param, Model model)
    {
        String channelCode = param.getString("channel");
        commonService.checkChannel(channelCode);

        // PIN_MNG_NO, REG_ROUND 로 상품정보 조회
        TAData goodsInfo            = myService.pinUploadGoodsInfo(param);
        
        // 조회한 채널 상품코드를 GOODS_CD 로 넘긴다.
        param.set("GOODS_CD" , goodsInfo.getString("CH_GOODS_CD"));
        
        // Reused by both branches below; in the loop it holds the result of the latest request
        // only.
        TAData download_info    = null;
        
        List<Map<String, Object>> download_list = new ArrayList<Map<String, Object>>();
        
        // select_type "1" creates one download request per listed year-month; any other value
        // creates a single request over st_dt to en_dt, and downloadApp branches on the same flag
        // in param.
        if(StringUtils.equals(param.getString("select_type"), "1")) // 년월 개수만큼 요청
        {
        	// StringUtils.split treats adjacent commas as one separator and drops empty tokens, so
        	// "A,,B" yields two requests, for A and B.
        	String[] year = StringUtils.split(param.getString("year_month"),",");
        	logger.debug("개수만큼 돈다 : ["+year.length+"]");
        	
        	for(int i=0; i<year.length;i++)
        	{
        		TAData rowMap   = new TAData();
        		logger.debug("년월 : ["+year[i]+"]");
        		// REG_DT is overwritten on the shared param on each pass; downloadApp copies it
        		// into its own map before building the query, so each request keeps its own month.
        		param.set("REG_DT", year[i]);
        		// Each call inserts a separate history row, so "A,B" returns two rows, each
        		// pairing a year_month with its own download_no.
        		download_info    = myService.downloadApp("30", param);
        		
        		rowMap.set("year_month"  , year[i]);
        		rowMap.set("download_no" , download_info.getString("DOWNLOAD_NO"));
        		download_list.add(rowMap.toMap());
        	}
        	model.addAttribute("download_list", download_list);
        }
        else
        {
        	// Single-request branch: the period is echoed back beside the one download number.
        	download_info    = myService.downloadApp("30", param);
        	model.addAttribute("st_dt", param.getString("st_dt"));
        	model.addAttribute("en_dt", param.getString("en_dt"));
        	model.addAttribute("download_no", download_info.getString("DOWNLOAD_NO"));
        }
    }
    
    @RequestMapping(value = "/dist/download/b2b"
	        , method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public void b2bPinDownloadApp(@RequestParams TAData param, Model model)
    {
        String channelCode = param.getString("channel");
        commonService.checkChannel(channelCode);
        
        // Type "31" builds its query from extat_no alone, which is echoed so the caller can match
        // the number to its request.
        TAData download_info    = myService.downloadApp("31", param);
        
        model.addAttribute("download_no", download_info.getString("DOWNLOAD_NO"));
        model.addAttribute("extat_no", param.getString("extat_no"));
    }
    
    @RequestMapping(value = "/dist/download/large/issue"
	        , method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public void largeIssueDownloadApp(@RequestParams TAData param, Model model)
    {
        String channelCode = param.getString("channel");
        commonService.checkChannel(channelCode);
        
        // Type "32" builds its query from issue_req_no alone, returned next to the new download
        // number.
        TAData download_info    = myService.downloadApp("32", param);
        model.addAttribute("download_no", download_info.getString("DOWNLOAD_NO"));
        model.addAttribute("issue_req_no", param.getString("issue_req_no"));
    }
}
