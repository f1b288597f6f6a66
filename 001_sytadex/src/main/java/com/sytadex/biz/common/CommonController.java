/*
 * Serves three POST endpoints under /fco/terms that list, accept and withdraw a customer's terms
 * for one function key. Each handler first turns funcKey into a function code, then checks the
 * service key and the customer through CommonService before it reads or writes any terms. The
 * resolved service name is copied into params each time. Only the list endpoint puts data in the
 * Model.
 */
package com.sytadex.biz.common;

import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/fco")
public class CommonController {
	private static final Logger logger = LoggerFactory.getLogger(CommonController.class);
	
	@Autowired
	CommonService commonService;
	
	@RequestMapping(value = "/terms/list", method = RequestMethod.POST)
	public void getTerms(@RequestParams TAData params, Model model) {
		String funcKey = params.getString("funcKey");
		
		String functionCode = commonService.getFunctionCode(funcKey);
				
		// 서비스 체크
		String key = params.getString("key");
		TAData service = commonService.checkService(key, functionCode);
		// In agree, params is the only argument handed to agreeTerms, so the resolved service name
		// has to be stored in it here.
		params.set("service", service.getString("service"));
		
		// 사용자 체크
		String custId = params.getString("id");
		commonService.checkCustomer(key, custId, functionCode);
		
		// 약관 조회
		List<TAData> termsList = commonService.getTerms(service.getString("service"), funcKey, custId);
		
		// Rows are rebuilt with response key names rather than the database column names. A
		// customer who has already agreed to every term gets an empty list.
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
				
		for(TAData info: termsList) {			
			// 이미 동의한 경우
			if (StringUtils.isNotBlank(info.getString("AGREE_DT"))) {
				continue;
			}
			
			TAData row = new TAData();
			row.set("no", info.getString("TERMS_NO"));
			row.set("code", info.getString("TERMS_CD"));
			row.set("type", info.getString("TERMS_TYP_CD"));
			row.set("title", info.getString("TERMS_TITLE"));
			row.set("text", info.getString("TERMS_TEXT"));
			
			outputList.add(row.toMap());
		}

		model.addAttribute("list", outputList);
	}
	
	@RequestMapping(value = "/terms/agree", method = RequestMethod.POST)
	public void agree(@RequestParams TAData params, Model model) {
		String funcKey = params.getString("funcKey");
		
		String functionCode = commonService.getFunctionCode(funcKey);
				
		// 서비스 체크
		String key = params.getString("key");
		TAData service = commonService.checkService(key, functionCode);
		params.set("service", service.getString("service"));
		
		// 사용자 체크
		String custId = params.getString("id");
		commonService.checkCustomer(key, custId, functionCode);
		
		// The request must carry a non-empty list, or it is rejected as a bad request. Its entries
		// are not inspected here, and agreeTerms receives the whole params object.
		List<TAData> termsList = (List<TAData>) params.getObject("list");
		if(termsList == null || termsList.size() == 0) {
			throw new BadRequestException("Invalid request data");
		}
		
		// 약관 동의 이력 인서트
		commonService.agreeTerms(params);
	}
	
	@RequestMapping(value = "/terms/retract", method = RequestMethod.POST)
	public void retract(@RequestParams TAData params, Model model) {
		String funcKey = params.getString("funcKey");
		
		String functionCode = commonService.getFunctionCode(funcKey);
				
		// 서비스 체크
		String key = params.getString("key");
		TAData service = commonService.checkService(key, functionCode);
		params.set("service", service.getString("service"));
		
		// 사용자 체크
		String custId = params.getString("id");
		commonService.checkCustomer(key, custId, functionCode);
		
		// 기존 약관 동의 이력 가져오기
		TAData termsAgreeHis = commonService.getTermsAgreeHis(service.getString("service"), funcKey, custId, params.getString("termsCd"));
		
		// The checks run in a fixed order, and each failure logs the identifying values and raises
		// its own code. No history gives T003, type code "10" gives T004, and any AGREE_YN other
		// than "Y" gives T005.
		if(termsAgreeHis == null || termsAgreeHis.isEmpty()) {
			logger.error("동의 내역이 없음. [" + service.getString("service") + "][" + funcKey + "][" + custId + "][" + params.getString("termsCd") + "]");
			throw new ComBizException("T003");
		}
		
		// 필수 약관은 철회불가
		if (StringUtils.equals(termsAgreeHis.getString("TERMS_TYP_CD"), "10")) {
			logger.error("필수 약관은 동의를 철회할 수 없음. [" + service.getString("service") + "][" + funcKey + "][" + custId + "][" + params.getString("termsCd") + "]");
			throw new ComBizException("T004");
		}
		
		// 동의하지 않은 약관
		if (!StringUtils.equals(termsAgreeHis.getString("AGREE_YN"), "Y")) {
			logger.error("동의하지 않은 약관이므로 철회할 수 없음. [" + service.getString("service") + "][" + funcKey + "][" + custId + "][" + params.getString("termsCd") + "]");
			throw new ComBizException("T005");
		}
		
		// The stored history row fetched above is passed on, not the request params.
		commonService.retractTerms(termsAgreeHis);
	}
}
