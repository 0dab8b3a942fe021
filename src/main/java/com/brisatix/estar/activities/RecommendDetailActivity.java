package com.brisatix.estar.activities;

public class RecommendDetailActivity extends AppListActivity {

    public RecommendDetailActivity(){
        super();

        // list mode used for recommendation details
        mode = 4;
    }

}
