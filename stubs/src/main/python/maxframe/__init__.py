# Stand-in for the maxframe package (not served here): runs a notebook's dataframe calls as SQL on
# the MaxCompute stand-in named by ODPS_ENDPOINT and ODPS_PROJECT, with rows held in plain lists.
