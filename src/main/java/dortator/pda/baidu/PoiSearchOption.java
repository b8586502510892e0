package dortator.pda.baidu;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;

public class PoiSearchOption {
	
	/**地区(经纬度)*/
	public double latitude;
	/**地区*/
	public double longitude;
	/**关键字*/
	public String keyword;
	
	PoiBoundSearchOption getBoundSearchOption(){
		// The bound reaches 0.01 degrees (about 1 km) to each side of this point.
		LatLngBounds.Builder boundBuilder=new LatLngBounds.Builder().include(new LatLng(latitude - 0.01, longitude - 0.01))
				.include(new LatLng(latitude + 0.01, longitude + 0.01));
		return new PoiBoundSearchOption().bound(boundBuilder.build()).keyword(keyword);
	}
	
	@Override
	public String toString(){
		// Used in the search log line.
		return "经纬度=("+latitude+","+longitude+");关键字="+keyword;
	}
}
